/*
 * Contract the rules here implement: scan a JpaApplication and return the AnalyzeErrors found.
 */
package com.jalvinor.japedo.rules;

import com.jalvinor.japedo.core.AnalyzeError;
import com.jalvinor.japedo.model.jpa.JpaApplication;

import java.util.Set;

public interface AnalyzeRule {

	Set<AnalyzeError> apply(JpaApplication app);
}
