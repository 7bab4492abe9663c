package com.norsarix.securesend.job;

import com.apple.eio.FileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;

import com.norsarix.securesend.core.CryptoConstants;

/**
 * The LicenseCheck Class - Validates registration
 * information and Mac App Store licenses
 */
public final class LicenseCheck extends CryptoConstants {
    
    // Holds licensing cipher
    private static CipherJob validator;
    
    // Instance of license/credential manager
    private static final CredentialStore licenseManager;
    
    // Stores our license cipher token
    private static String licenseKey, purchaseInfo, keyToken;
    
    // Initialize instance of encryption cipher
    private static final Cipher2 cipher;

    static {
        // Initalize dependencies
        cipher  = new Cipher2();
        licenseManager = new CredentialStore();
    }

    public LicenseCheck() {

        try {
            
            // Detect Paddle resellers
            if ("Activated".equals(readPaddleType()) || "Continue".equals(readPaddleType())) {
                return;
            }
            
            // Accept a valid Mac App Store receipt
            try {
                File receipt = new File(
                    FileManager.getPathToApplicationBundle() + "/Contents/_MASReceipt/receipt");

                if (receipt.isFile()) {
                    // Acknowledge that this app was installed via App Store
                    String bundleId = readReceiptAttribute("02");
                    String version = readReceiptAttribute("03");

                    if ("com.norsarix.securesend".equals(bundleId) && "2.4".equals(version)) {
                        return;
                    }
                }

            } catch (Exception e) {}
        
            // Initialize the credential store
            licenseManager.initialize();
        
            // Set license key
            licenseKey = licenseManager.getEmailAddress(true);
            if (licenseKey.length() <= 0) {
                // No email address stored, purge stored information
                licenseManager.clearAllStored();
                System.exit(0);
            }
        
            // Read stored license key
            purchaseInfo = licenseManager.getLicenseKey();
        
            if ("<<$Purchase$>>".equals(purchaseInfo)) {
                // Purchase placeholder, purge stored information
                licenseManager.clearAllStored();
                System.exit(0);
            }
        
            keyToken = "SecureSend1sa13/W/c24Asa&Y" + Base64.encodeBase64String(licenseKey.getBytes("UTF8")) + "!*vn";

            // Initialize Licensing Engine
            validator = new CipherJob(INT_ZERO, INT_ONE_B, purchaseInfo, false, false, false);
            cipher.setup(INT_ONE_B.intValue(), keyToken, true);
            
        } catch (Exception e) {
        }
    }
    
    // Determine OS payment reseller
    private static String readPaddleType() {
        try {
            final Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
            final SecretKeySpec myKey = new SecretKeySpec(
                "177929f7fd76e7242c87d24a6bd43e34".getBytes("UTF-8"), // key
                "AES"
            );

            final byte[] iv = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }; // IV
            aes.init(Cipher.DECRYPT_MODE, myKey, new IvParameterSpec(iv));
            
            final byte[] cipherText = Base64.decodeBase64(
                System.getenv("PADDLE_TYPE")
            );
            
            // Return decrypted key
            return new String(aes.doFinal(cipherText), "UTF8");

        } catch (Exception e) {}

        return "None";
    }

    /**
     * Handles ungracefull terminations with license verification
     * purging all stored license and credential information before termination.
     */
    public static void exitOnInvalidLicense() {
        // Invalid license key purge all
        licenseManager.clearAllStored();

        // Alert user
        javax.swing.JOptionPane.showMessageDialog(
            null, "Your License Key Is Invalid.",
            "SecureSend", javax.swing.JOptionPane.ERROR_MESSAGE
        );

        // Exit appplication
        System.exit(0);
    }
                
    // Return the value of a receipt attribute of the given type
    private static String readReceiptAttribute(String type) throws Exception {
        
        String pathToReceipt = new File("/Applications/SecureSend.app/Contents/_MASReceipt/receipt").getAbsolutePath();
        String[] args = {"/bin/bash", "-c", "openssl asn1parse -inform der -in " + pathToReceipt +
            " |  grep -m 1 'OCTET STRING' | cut -d: -f4 | xxd -r -p | openssl asn1parse -inform der"};

        ProcessBuilder processBuilder = new ProcessBuilder(args);
        processBuilder.redirectErrorStream(true);
        
        Process process = processBuilder.start();
        BufferedReader reader =
            new BufferedReader(new InputStreamReader(process.getInputStream()));
        
        String line;
        boolean containsSequenceChange = false;
        boolean foundPrice = false;
        boolean readLastValue = false;
        
        while ((line = reader.readLine()) != null) {
            if (line.contains("SEQUENCE")) {
                containsSequenceChange = true;
                continue;
            }
            
            if (containsSequenceChange == true && 
                (line.contains("INTEGER") && line.contains(":" + type))) {
                foundPrice = true;
                continue;
            }
            
            if (foundPrice == true) {
                foundPrice = false;
                readLastValue = true;
                continue;
            }
            
            if (readLastValue == true) {
                // Return the value of the last known tag
                return (new String(Hex.decodeHex(line.substring(
                    line.lastIndexOf("[HEX DUMP]:") + 11).toCharArray()))).trim();
            }
            
            // Reset previous states
            containsSequenceChange = false;
            foundPrice = false;
        }
        
        return "";
    }

    public static boolean isLicensed() {

        try {
            
            // Detect Paddle resellers
            if ("Activated".equals(readPaddleType()) || "Continue".equals(readPaddleType())) {
                return true; // License valid
            }
            
            // Accept a valid Mac App Store receipt
            try {
                File receipt = new File(
                    FileManager.getPathToApplicationBundle() + "/Contents/_MASReceipt/receipt");

                if (receipt.isFile()) {
                    // Acknowledge that this app was installed via App Store
                    String bundleId = readReceiptAttribute("02");
                    String version = readReceiptAttribute("03");

                    if ("com.norsarix.securesend".equals(bundleId) && "2.4".equals(version)) {
                        return true;
                    }
                }

            } catch (Exception e) {}        
        
            // Initialize Licensing Engine
            validator.setKey(keyToken);
            validator.prepareKey();
        
            String decipher = validator.decrypt(purchaseInfo);
        
            if (licenseKey.length() > 0 && decipher.length() > 0 && licenseKey.equals(decipher)) {
                return true;
            }
        
        } catch (Exception e) {}

        return false;
    }
}
