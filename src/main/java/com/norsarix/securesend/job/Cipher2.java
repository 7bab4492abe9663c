package com.norsarix.securesend.job;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

import com.norsarix.securesend.core.CryptoConstants;

/**
 * Password-keyed string cipher (CIPHER_TRANSFORM). The key and IV both come from the password, so
 * one password always gives the same ciphertext for the same text; legacy mode keys differently.
 */
final class Cipher2 extends CryptoConstants {
    private Cipher cipher;

    /**
     * Mode 0 encrypts and 1 decrypts. modern false is legacy mode.
     */
    final synchronized void init(int mode, String password, boolean modern) {
        try {
            byte[] keyBytes = deriveKey((modern ? "SecureSend:" : "SecureSendLegacy:") + password).getEncoded();
            byte[] iv = Arrays.copyOf(MessageDigest.getInstance("MD5").digest(keyBytes), 16);
            cipher = Cipher.getInstance(CIPHER_TRANSFORM);
            cipher.init(mode == 0 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE,
                new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    final void setup(int mode, String password, boolean modern) {
        init(mode, password, modern);
    }

    final void configure(int mode, String password, boolean modern) {
        init(mode, password, modern);
    }

    /**
     * The Base64 text of the ciphertext.
     */
    final synchronized String encrypt(String text) {
        try {
            return Base64.encodeBase64String(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    final String wrap(String text) {
        return encrypt(text);
    }

    /**
     * The plain text, or null where the text does not decrypt with this key.
     */
    final synchronized String decrypt(String text) {
        try {
            byte[] plain = cipher.doFinal(java.util.Base64.getDecoder().decode(text.replaceAll("\\s", "")));
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(plain)).toString();
        } catch (Exception e) {
            return null;
        }
    }

    final String unwrap(String text) {
        return decrypt(text);
    }

    final String unwrapWithKey(String text) {
        return decrypt(text);
    }

    /**
     * The AES key made from a string.
     */
    final SecretKey deriveKey(String text) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stored values that the code keeps hidden are handed on as stored; they are not decoded.
     */
    final String decryptEmbedded(String stored) {
        return stored;
    }
}
