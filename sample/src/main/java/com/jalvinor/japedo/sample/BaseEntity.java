package com.jalvinor.japedo.sample;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;
import javax.persistence.SequenceGenerator;
import javax.persistence.Version;

/**
 * Base of all entities of the shop: the generated id and the version.
 */
@MappedSuperclass
public abstract class BaseEntity {

	/**
	 * The primary key, taken from the shop sequence.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "shopSequence")
	@SequenceGenerator(name = "shopSequence", sequenceName = "SHOP_SEQ", allocationSize = 10)
	private Long id;

	@Version
	private int version;

	public Long getId() {
		return id;
	}
}
