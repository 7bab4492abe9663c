/*
 * Enters card data through the real prompts and checks isValid on the result.
 */
package com.norsarix.securesend.job;

import static com.norsarix.securesend.Gui.answer;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norsarix.securesend.Gui;

import java.util.concurrent.FutureTask;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CardEntryTest {
    @BeforeAll
    static void start() throws Exception {
        Gui.start();
    }

    /**
     * The CardEntry constructor prompts for each field in modal dialogs, so it runs on its own
     * thread while this one answers each prompt with Continue; get then waits for the constructor
     * to end.
     */
    private static CardEntry enter(String... fields) throws Exception {
        CipherJob job = new CipherJob(1, 0, "", false, false, false);
        FutureTask<CardEntry> entry = new FutureTask<>(() -> new CardEntry(0, job));
        new Thread(entry).start();
        for (String field : fields) {
            answer(field, "Continue");
        }
        return entry.get();
    }

    @Test
    void cardDataIsValidOnlyWithALuhnNumberAMonthAndYearAndAThreeOrFourDigitCode() throws Exception {
        // 4111 1111 1111 1111 has a Luhn sum of 30 and passes, while ending in 2 gives 31; month
        // 13 and a two-digit code fail the expiry and code patterns.
        assertTrue(enter("Ann Lee", "4111-1111-1111-1111", "7/2029", "1234").isValid());
        assertFalse(enter("Ann Lee", "4111 1111 1111 1112", "12/29", "123").isValid());
        assertFalse(enter("Ann Lee", "4111 1111 1111 1111", "13/29", "123").isValid());
        assertFalse(enter("Ann Lee", "4111 1111 1111 1111", "12/29", "12").isValid());
    }
}
