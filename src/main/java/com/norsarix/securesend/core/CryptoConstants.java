/*
 * Cipher constants, a key string and the AES/CBC/PKCS5Padding transformation, inherited with
 * BaseConstants' values.
 */
package com.norsarix.securesend.core;

public class CryptoConstants extends BaseConstants {
    public static final String ENCRYPTED_KEY = "N9c80z1jqOjE1bhzCkEi6w==";
    public static final String CIPHER_TRANSFORM = "AES/CBC/PKCS5Padding";
}
