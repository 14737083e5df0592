package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * a managed type of a persistence unit. A resolved type carries the JPA key of its class, an
 * unresolved type or a converter its name.
 */
public class EffectiveManagedType {

	@JsonProperty("id")
	private String id;

	@JsonProperty("na")
	private String name;

	/**
	 * where the type is declared
	 */
	@JsonProperty("so")
	private String source;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

}
