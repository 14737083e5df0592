package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonClassDescription;

/**
 * Defines the types of primary key generation strategies.
 */
@JsonClassDescription(value = "Defines the types of primary key generation strategies.")
public enum IdGenerationType {

	/**
	 * Indicates that the persistence provider should pick an appropriate strategy for the particular database.
	 */
	AUTO,

	/**
	 * Indicates that the persistence provider must assign primary keys for the entity using a database identity column.
	 */
	IDENTITY,

	/**
	 * Indicates that the persistence provider must assign primary keys for the entity using a database sequence
	 */
	SEQUENCE,

	/**
	 * Indicates that the persistence provider must assign primary keys for the entity using an underlying database table that ensures uniqueness.
	 */
	TABLE,
	
	/**
	 * The four constants above match the names in the JPA GenerationType enum. CODE is not among
	 * those names, so it cannot be mapped to that enum by name.
	 */
	CODE;
}
