package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonClassDescription;

/**
 * Defines strategies for fetching data from the database.
 */
@JsonClassDescription(value = "Defines strategies for fetching data from the database")
public enum FetchType {

	/**
	 * Defines that data can be lazily fetched
	 */
	LAZY,

	/**
	 * Defines that data must be eagerly fetched
	 */
	EAGER;
}
