package com.jalvinor.japedo.diff;

/**
 * kind of a difference between two applications: a changed value, or an object present in only
 * one of them
 */
public enum DifferenceType {

	MODIFIED,
	ADD_REM;

}
