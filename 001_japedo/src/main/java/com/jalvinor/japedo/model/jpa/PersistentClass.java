package com.jalvinor.japedo.model.jpa;

/**
 * interface for persistent classes like entity class, embeddable class etc.
 *
 */
public interface PersistentClass {
	
	/**
	 * Tells which PersistentType kind this class is.
	 */
	PersistentType getPersistentType();
	
	String getName();
	
	String getQualifiedName();
	
	String key();
	
	/** 
	 * class can store an SVG diagram which represents the persistent class.
	 */
	String getSvgDiagram();
	
	/** 
	 * class can store an SVG diagram which represents the persistent class.
	 */	
	void setSvgDiagram(String svgDiagram);
	
}
