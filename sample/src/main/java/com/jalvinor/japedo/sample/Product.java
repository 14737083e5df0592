/*
 * Entity for the PRODUCT table with a required 100-character NAME and a PRICE of precision 10,
 * scale 2; id and version come from BaseEntity.
 */
package com.jalvinor.japedo.sample;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * An article that can be ordered.
 */
@Entity
@Table(name = "PRODUCT")
public class Product extends BaseEntity {

	@Column(name = "NAME", nullable = false, length = 100)
	private String name;

	@Column(name = "PRICE", precision = 10, scale = 2)
	private BigDecimal price;
}
