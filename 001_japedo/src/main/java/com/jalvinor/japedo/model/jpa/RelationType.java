package com.jalvinor.japedo.model.jpa;

/**
 * The JPA relationship annotations, plus element collections split into list and map forms.
 */
public enum RelationType {
	
	ONETOONE, ONETOMANY, MANYTOONE, MANYTOMANY, LIST_ELEMENTCOLLECTION, MAP_ELEMENTCOLLECTION;

}
