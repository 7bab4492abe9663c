package com.norsarix.securesend.job;

import java.util.concurrent.Callable;

/**
 * Transforms data.substring(min, max) character by character with the job's checksum. Each
 * character's shift depends only on its place in the whole text, so the decrypt task undoes it
 * whatever the slice boundaries. ASCII stays ASCII, other characters stay outside the surrogate
 * range, and surrogates are kept as they are, so the text stays valid.
 */
class EncryptChunkTask implements Callable<String> {
    private final CipherJob job;
    private final int min, max, index, direction;
    private final String data;

    EncryptChunkTask(CipherJob job, int min, int max, String data, int index) {
        this(job, min, max, data, index, 1);
    }

    EncryptChunkTask(CipherJob job, int min, int max, String data, int index, int direction) {
        this.job = job;
        this.min = min;
        this.max = max;
        this.data = data;
        this.index = index;
        this.direction = direction;
    }

    @Override
    public final String call() throws InterruptedException {
        char[] chars = data.substring(min, max).toCharArray();
        int checksum = job.checksum.intValue();
        for (int i = 0; i < chars.length; i++) {
            if (i % 4096 == 0) {
                if (job.aborted.booleanValue() || Thread.currentThread().isInterrupted()) {
                    throw new InterruptedException("Aborted");
                }
                job.progressParts.set(index, Integer.valueOf((int) (i * 100L / chars.length)));
            }
            int position = min + i;
            chars[i] = shift(chars[i], (checksum ^ (position * 0x9E3779B9)) + position, direction);
        }
        job.progressParts.set(index, Integer.valueOf(100));
        return new String(chars);
    }

    private static char shift(char c, int key, int direction) {
        if (Character.isSurrogate(c)) {
            return c;
        }
        if (c < 0x80) {
            return (char) Math.floorMod(c + direction * Math.floorMod(key, 0x80), 0x80);
        }
        // The other characters, surrogates left out: 0x80 to 0xD7FF, then 0xE000 to 0xFFFF
        int value = c < 0xD800 ? c - 0x80 : c - 0x880;
        value = Math.floorMod(value + direction * Math.floorMod(key, 0x10000 - 0x880), 0x10000 - 0x880);
        return (char) (value < 0xD780 ? value + 0x80 : value + 0x880);
    }
}
