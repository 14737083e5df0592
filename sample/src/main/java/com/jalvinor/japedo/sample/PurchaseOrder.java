/*
 * Entity for PURCHASE_ORDER that joins its Customer through the CUSTOMER_ID column, the inverse of
 * Customer's orders, and its Products through the ORDER_PRODUCT table with ORDER_ID and PRODUCT_ID
 * columns.
 */
package com.jalvinor.japedo.sample;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * An order of a customer.
 */
@Entity
@Table(name = "PURCHASE_ORDER")
public class PurchaseOrder extends BaseEntity {

	@ManyToOne
	@JoinColumn(name = "CUSTOMER_ID")
	private Customer customer;

	/**
	 * The day the order was placed.
	 */
	@Temporal(TemporalType.DATE)
	@Column(name = "ORDER_DATE")
	private Date orderDate;

	/**
	 * Stored as the constant's name, such as SHIPPED, within 20 characters, so reordering
	 * OrderStatus does not change stored values.
	 */
	@Enumerated(EnumType.STRING)
	@Column(name = "STATUS", length = 20)
	private OrderStatus status;

	@ManyToMany
	@JoinTable(name = "ORDER_PRODUCT", joinColumns = @JoinColumn(name = "ORDER_ID"),
			inverseJoinColumns = @JoinColumn(name = "PRODUCT_ID"))
	private Set<Product> products;
}
