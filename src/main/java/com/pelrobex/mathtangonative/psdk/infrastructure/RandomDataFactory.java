/*
 * Builds random strings by drawing each character on its own from 62 letters and digits, using one
 * SecureRandom shared by every call.
 */
package com.pelrobex.mathtangonative.psdk.infrastructure;

import java.security.SecureRandom;

/**
 * Makes random data, such as identifiers.
 */
public class RandomDataFactory {
    /**
     * Holds 62 characters, so nextInt below yields an index from 0 to 61.
     */
    private static final String ALPHANUMERIC_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom random = new SecureRandom();

    /**
     * Makes a string of random letters and digits.
     * @param pLength The number of characters.
     * @return The random string.
     */
    public static String getAlphanumericString(int pLength) {
        StringBuilder sb = new StringBuilder(pLength);
        for (int i = 0; i < pLength; i++) {
            // Each position is an independent uniform pick, so a length of 8 costs eight draws. A
            // length of zero gives an empty string, and a negative length makes the StringBuilder
            // constructor throw NegativeArraySizeException.
            sb.append(ALPHANUMERIC_CHARACTERS.charAt(random.nextInt(ALPHANUMERIC_CHARACTERS.length())));
        }
        return sb.toString();
    }
}
