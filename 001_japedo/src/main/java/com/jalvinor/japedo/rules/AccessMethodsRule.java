/*
 * Analysis rule that visits each attribute of every JPA class in the application and returns the
 * analyze errors it gathers in a new HashSet.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.model.jpa.JpaApplication;
import com.jalvinor.japedo.model.jpa.JpaClass;
import com.jalvinor.japedo.model.jpa.JpaClassAttribute;

import java.util.HashSet;
import java.util.Set;

public class AccessMethodsRule implements AnalyzeRule {

	/**
	 * Gets the whole application model, so the rule reaches all classes through getAllJpaClasses.
	 */
	@Override
	public Set<AnalyzeError> apply(JpaApplication app) {

		Set<AnalyzeError> errors = new HashSet<>();

		for (JpaClass cl : app.getAllJpaClasses().values()) {
			for (JpaClassAttribute attribute : cl.getAttributes().values()) {
			}
		}

		return errors;
	}

}
