package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonClassDescription;

/**
 * Defines the set of cascadable operations that are propagated to the associated entity.
 */
@JsonClassDescription(value = "The operations that must be cascaded to the target of the association")
public enum CascadeType {

	/**
	 * Cascade all operations
	 */
	ALL,

	/**
	 * Cascade detach operations
	 */
	DETACH,

	/**
	 * Cascade merge operations
	 */
	MERGE,

	/**
	 * Cascade persist operations
	 */
	PERSIST,

	/**
	 * Cascade refresh operations
	 */
	REFRESH,

	/**
	 * Cascade remove operations
	 */
	REMOVE;
}
