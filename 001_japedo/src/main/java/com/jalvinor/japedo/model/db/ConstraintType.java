package com.jalvinor.japedo.model.db;

/**
 * type of a database constraint
 */
public enum ConstraintType {

    PRIMARY_KEY,
    FOREIGN_KEY;

}
