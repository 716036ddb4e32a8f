/*
 * Provides null-tolerant blank checks for strings, where isNotBlank is defined as the exact
 * negation of isBlank so the two can never disagree.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure;

/**
 * Helpers for checking strings.
 */
public class StringUtils {

    /**
     * Checks whether a string is null, empty, or only whitespace.
     * @param pString The string to check.
     * @return True if the string has no visible characters.
     */
    public static boolean isBlank(String pString) {
        // A null short-circuits before trim() is reached; trim() strips every character up to
        // U+0020, so " \t\n" counts as blank.
        return pString == null || pString.trim().isEmpty();
    }

    /**
     * Checks whether a string has at least one non-whitespace character.
     * @param pString The string to check.
     * @return True if the string is not blank.
     */
    public static boolean isNotBlank(String pString) {
        return !isBlank(pString);
    }
}
