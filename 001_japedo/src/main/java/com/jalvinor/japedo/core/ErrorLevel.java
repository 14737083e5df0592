/*
 * Four error severity constants, whose ordinal order follows declaration with BLOCKER first.
 */
package com.jalvinor.japedo.core;

public enum ErrorLevel {
    BLOCKER, CRITICAL, MAJOR, MINOR
}
