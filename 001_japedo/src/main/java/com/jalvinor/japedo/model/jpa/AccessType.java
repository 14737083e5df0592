package com.jalvinor.japedo.model.jpa;

/**
 * Defines the types of access for the entity persistent state and for entity relationship mappings. Access type refers to the access type of the entity itself
 */

public enum AccessType {

	/**
	 * States that the container must access persistent state by means of methods following the JavaBeans conventions
	 */
	PROPERTY,

	/**
	 * States that the container must access persistent state by means of instance variables
	 */
	FIELD;
}
