/*
 * Decrypts a slice by running the encrypting task's character shift with direction -1.
 */
package com.norsarix.securesend.job;

/**
 * Undoes EncryptChunkTask on data.substring(min, max).
 */
final class DecryptChunkTask extends EncryptChunkTask {
    DecryptChunkTask(CipherJob job, int min, int max, String data, int index) {
        super(job, min, max, data, index, -1);
    }
}
