/*
 * Embeddable value holding the STREET, CITY and ZIP columns, 80, 40 and 10 characters long;
 * Customer embeds it.
 */
package com.jalvinor.japedo.sample;

import javax.persistence.Column;
import javax.persistence.Embeddable;

/**
 * A postal address.
 */
@Embeddable
public class Address {

	@Column(name = "STREET", length = 80)
	private String street;

	@Column(name = "CITY", length = 40)
	private String city;

	/**
	 * The postal code.
	 */
	@Column(name = "ZIP", length = 10)
	private String zip;
}
