/*
 * Holds the name, ordinal and description of one enum constant in plain settable fields with no
 * checks.
 */
package com.jalvinor.japedo.model.jpa;

/**
 * a constant of an {@link Enum}
 */
public class EnumConstant {

	private String name;

	/**
	 * Stays 0 until setOrdinal is called.
	 */
	private int ordinal;

	private String description;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

}
