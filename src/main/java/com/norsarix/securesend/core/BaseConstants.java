package com.norsarix.securesend.core;

/**
 * Shared flag, text and integer values inherited by CryptoConstants and SecureSend. The Integer
 * fields are public and not final, so any class can reassign them.
 */
public class BaseConstants {
    // Global Flags
    protected static final Boolean COMPACT_RESULT = true;
    protected static final Boolean SKIP_PASSWORD_PROMPT = false;

    // Global Strings
    protected static String NULL_TEXT = "null";

    // Global Integers
    public static Integer INT_ZERO = 0;
    public static Integer INT_ONE = 1;

    // A Second Set Of Integers
    public static Integer INT_ZERO_B = 0;
    public static Integer INT_ONE_B = 1;
}
