package com.jalvinor.japedo.core;

/**
 * a parameter of an error message: the name shown in the text and the id of the object it links
 * to, e.g. "dd1" for a domain
 */
public class AnalyzeErrorParameter {

	private String name;

	private String id;

	public AnalyzeErrorParameter(String name, String id) {
		this.name = name;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

}
