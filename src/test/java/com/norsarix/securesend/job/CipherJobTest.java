/*
 * Tests file reading, the chunk tasks' shift, a full text round trip through encrypt and decrypt,
 * and buildResult. Jobs are built directly, and setKey then prepareKey are called before any
 * encrypting or decrypting.
 */
package com.norsarix.securesend.job;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.norsarix.securesend.Gui;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CipherJobTest {
    @TempDir
    File folder;

    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    @Test
    void readEncryptedFileReturnsTheTagAndTheBodyBetweenTheMarkers() throws Exception {
        File file = new File(folder, "a.securesend");
        Files.write(file.toPath(), List.of("junk", "<<SECURESEND_ENCRYPTED_DATA[pdf-securesendlight-securesendlegacy]", "AB", "CD",
            "SECURESEND_ENCRYPTED_DATA[pdf-securesendlight-securesendlegacy]", "", "--", "footer"));
        // Lines before the opening marker and after the closing one are dropped, the tag comes
        // from inside the brackets, and every body line keeps its newline.
        assertArrayEquals(new String[] { "pdf-securesendlight-securesendlegacy", "AB\nCD\n" }, CipherJob.readEncryptedFile(file));
        Files.write(file.toPath(), List.of("no marker"));
        // A file without markers gives a null tag and an empty body, while a missing file or a
        // null file gives null itself.
        assertArrayEquals(new String[] { null, "" }, CipherJob.readEncryptedFile(file));
        assertNull(CipherJob.readEncryptedFile(new File(folder, "missing")));
        assertNull(CipherJob.readEncryptedFile(null));
    }

    @Test
    void theChunkTasksUndoEachOtherWhateverTheSliceBoundaries() throws Exception {
        CipherJob job = new CipherJob(0, 0, "", false, false, false);
        job.setKey("pw");
        job.prepareKey();
        // One progress slot per task index; each task writes into its own slot and sets 100 when
        // it ends.
        for (int i = 0; i < 3; i++) {
            job.progressParts.add(0);
        }
        String text = "plain ASCII, é ü ß, 漢字, 😀🎉 and more";
        String encrypted = new EncryptChunkTask(job, 0, text.length(), text, 0).call();
        assertNotEquals(text, encrypted);
        assertEquals(text.length(), encrypted.length());
        int split = text.indexOf("😀") + 1; // between the two halves of a surrogate pair
        // Decrypting in three slices, one ending inside the emoji's surrogate pair, still gives
        // the text back, since each shift depends only on the position in the whole text.
        String decrypted = new DecryptChunkTask(job, 0, 7, encrypted, 1).call()
            + new DecryptChunkTask(job, 7, split, encrypted, 2).call()
            + new DecryptChunkTask(job, split, text.length(), encrypted, 0).call();
        assertEquals(text, decrypted);
        assertEquals(List.of(100, 100, 100), job.progressParts);
    }

    @Test
    void aTextJobEncryptsAboveTheSplitSizeAndDecryptsOnlyWithItsPasswordAndMode() {
        // The text is longer than the square of the processor count and ends with a surrogate
        // pair.
        String text = "x".repeat(Runtime.getRuntime().availableProcessors() * Runtime.getRuntime().availableProcessors() + 5) + "😀";
        assertEquals(text, run(1, "pw", false, run(0, "pw", false, text)));
        // A wrong password, the flipped mode flag, or text that is not a ciphertext each make
        // decrypt return null.
        assertNull(run(1, "other", false, run(0, "pw", false, text)));
        assertNull(run(1, "pw", true, run(0, "pw", false, text)));
        assertNull(run(1, "pw", false, "not a ciphertext"));
    }

    private static String run(int operation, String password, boolean legacy, String data) {
        // operation 0 encrypts and any other value decrypts; the data also goes to the
        // constructor.
        CipherJob job = new CipherJob(0, operation, data, false, legacy, false);
        job.setKey(password);
        job.prepareKey();
        return operation == 0 ? job.encrypt(data) : job.decrypt(data);
    }

    @Test
    void buildResultJoinsEncryptedPartsWithSpacesAndLabelsDecryptedCardFields() {
        CipherJob encrypted = new CipherJob(1, 0, "", false, false, false);
        encrypted.putDetail("AAA", "Card Number");
        encrypted.putDetail("BBB", "Name On Card");
        // The joined parts come in no fixed order, so they are sorted before comparing.
        assertEquals(List.of("AAA", "BBB"), List.of(encrypted.buildResult().split(" ")).stream().sorted().toList());
        CipherJob card = new CipherJob(1, 1, "", false, false, false);
        card.putDetail("Ann", "Name On Card");
        // Decrypted card fields come out as name, colon and value, and decrypted text loses its
        // trailing newline.
        assertEquals("Name On Card: Ann", card.buildResult());
        CipherJob text = new CipherJob(0, 1, "", false, false, false);
        text.putDetail("hello\n", "Text");
        assertEquals("hello", text.buildResult());
    }
}
