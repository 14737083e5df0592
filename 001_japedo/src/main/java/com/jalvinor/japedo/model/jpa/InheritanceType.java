package com.jalvinor.japedo.model.jpa;

/**
 * Defines inheritance strategy options.
 */
public enum InheritanceType {

	/**
	 * A table per class in a class hierarchy
	 */
	JOINED,

	/**
	 * A single table per class hierarchy
	 */
	SINGLE_TABLE,

	/**
	 * A table per concrete entity class
	 */
	TABLE_PER_CLASS;
}
