/*
 * Describes one Java enum used by the persistent classes: its names, description, constants and
 * SVG diagram. It reports itself as PersistentType.ENUM.
 */
package com.jalvinor.japedo.model.jpa;

import java.util.ArrayList;
import java.util.List;

/**
 * a Java enum used by the persistent classes
 */
public class Enum implements PersistentClass {

	private String name;

	private String qualifiedName;

	private String description;

	/**
	 * the constants in declaration order
	 */
	private List<EnumConstant> values = new ArrayList<>();

	private String svgDiagram;

	@Override
	public PersistentType getPersistentType() {
		return PersistentType.ENUM;
	}

	/**
	 * The qualified name identifies an enum.
	 */
	@Override
	public String key() {
		// key() gives the same value as getQualifiedName(), and it is null until setQualifiedName
		// is called.
		return qualifiedName;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getQualifiedName() {
		return qualifiedName;
	}

	public void setQualifiedName(String qualifiedName) {
		this.qualifiedName = qualifiedName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Returns the live list, so callers fill the list directly; there is no setter for it.
	 */
	public List<EnumConstant> getValues() {
		return values;
	}

	@Override
	public String getSvgDiagram() {
		return svgDiagram;
	}

	@Override
	public void setSvgDiagram(String svgDiagram) {
		this.svgDiagram = svgDiagram;
	}

}
