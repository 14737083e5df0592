/*
 * Temporal precisions for date and calendar mappings, described to Jackson through its class
 * description annotation.
 */
package com.jalvinor.japedo.model.jpa;

import com.fasterxml.jackson.annotation.JsonClassDescription;

@JsonClassDescription("Type used to indicate a specific mapping of java.util.Date or java.util.Calendar.")
public enum TemporalType {
	
	DATE, TIME, TIMESTAMP
}
