package com.jalvinor.japedo.sample;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * A customer of the shop who places orders.
 */
@Entity
@Table(name = "CUSTOMER")
public class Customer extends BaseEntity {

	/**
	 * The full name of the customer.
	 */
	@Column(name = "NAME", nullable = false, length = 100)
	private String name;

	@Embedded
	private Address address;

	@OneToMany(mappedBy = "customer")
	private List<PurchaseOrder> orders;
}
