package com.norsarix.securesend.job;

import javax.swing.JOptionPane;
import javax.swing.JWindow;

/**
 * The card data of a credit-card job: asked for field by field when encrypting, read from the
 * job's payload when decrypting. Each encrypted part carries its field's name inside it.
 */
final class CardEntry {
    private static final String[] FIELDS = { "Name On Card", "Card Number", "Expiry Date", "Security Code" };

    private final CipherJob job;
    private final String[] values = new String[FIELDS.length];
    private JWindow window;

    CardEntry(Integer operation, CipherJob job) {
        this.job = job;
        if (operation.intValue() == 0) {
            editAgain();
        }
    }

    /**
     * Asks for each field, starting from what was entered; a cancelled or empty field aborts.
     */
    final void editAgain() {
        for (int i = 0; i < FIELDS.length; i++) {
            values[i] = job.promptForText(FIELDS[i], values[i], "Entering Card Data", Integer.valueOf(JOptionPane.INFORMATION_MESSAGE));
            if (values[i] == null) {
                return;
            }
        }
    }

    /**
     * The number passes the Luhn check, the expiry reads as a month and year, and the security
     * code is three or four digits.
     */
    final boolean isValid() {
        if (values[1] == null || values[2] == null || values[3] == null) {
            return false;
        }
        String number = values[1].replaceAll("[ -]", "");
        if (!number.matches("\\d{12,19}")) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit = digit * 2 > 9 ? digit * 2 - 9 : digit * 2;
            }
            sum += digit;
        }
        return sum % 10 == 0 && values[2].trim().matches("(0?[1-9]|1[0-2]) ?[/-] ?(\\d{2}|\\d{4})")
            && values[3].trim().matches("\\d{3,4}");
    }

    final void encryptCard() {
        window = openWindow("Encrypting Card Data");
        for (int i = 0; i < FIELDS.length; i++) {
            String part = job.encrypt(FIELDS[i] + "\n" + values[i]);
            if (part == null) {
                return;
            }
            job.putDetail(part, FIELDS[i]);
        }
    }

    /**
     * Each space-separated part of the payload is decrypted and put under its field's name.
     */
    final void decryptCard() {
        window = openWindow("Decrypting Card Data");
        for (String part : job.payload.trim().split("\\s+")) {
            String field = job.decrypt(part);
            if (field == null) {
                return;
            }
            if (field.indexOf('\n') < 0) {
                job.updateStatus(Integer.valueOf(2));
                return;
            }
            job.putDetail(field.substring(field.indexOf('\n') + 1), field.substring(0, field.indexOf('\n')));
        }
    }

    final void finish() {
        BusyIndicator.closeWindow(window);
    }

    private static JWindow openWindow(String message) {
        new BusyIndicator(message);
        return BusyIndicator.createWindow(Integer.valueOf(JOptionPane.INFORMATION_MESSAGE));
    }
}
