/*
 * Each constant carries the fully qualified javax.persistence annotation name that identifies it,
 * where such an annotation exists.
 */
package com.jalvinor.japedo.model.jpa;

/**
 * possible JPA types of a persistent item
 */
public enum PersistentType {

	ENTITY("javax.persistence.Entity"),
	EMBEDDABLE("javax.persistence.Embeddable"),
	MAPPEDSUPERCLASS("javax.persistence.MappedSuperclass"),
	ENUM(""),
	NON_JPA_CLASS(""),
	CONVERTER("javax.persistence.Converter");


	private String classname;

	PersistentType(String name) {
		classname = name;
	}

	public String getClassname() {
		return classname;
	}
	
}
