/*
 * Keeps a SecureSend client connected to a MongoDB database and works with three collections
 * there: "users" records the caller's public IP with a last-seen time, "accounts" holds email and
 * password pairs, and "messages" holds messages keyed by recipient email. connect has to run
 * first, because it sets up both static ciphers and the database field that every other public
 * method reads. signInOrRegister creates an account the first time an email is used and otherwise
 * passes to signIn. sendMessage, getMessages and deleteMessage then insert, list and remove
 * message documents.
 */
package com.norsarix.securesend.job;

import com.mongodb.BasicDBObject;
import com.mongodb.DB;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.norsarix.securesend.SecureSend;
import com.norsarix.securesend.core.CryptoConstants;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.LinkedHashMap;

import javax.mail.internet.InternetAddress;
import javax.swing.JOptionPane;

/**
 * The MessageStore Class - Allows for the sending and
 * receiving of messages via MongoDB instance.
 */
@SuppressWarnings("deprecation")
public final class MessageStore extends CryptoConstants {
    
    // Stores the MongoDB authentication details
    private String dbUser, dbPassword;
    
    // Cipher helpers for passwords and stored configuration
    private static Cipher2
        passwordCipher = new Cipher2(),
        configCipher = new Cipher2();
    
    // Instances of the Mongo DB
    private MongoClient mongoClient;
    /**
     * Set by connect; every collection lookup below goes through it, so connect must have
     * succeeded before any other method is called.
     */
    private DB database;
    
    /**
     * Returns true only when authentication succeeds and the IP record is written. Any exception,
     * including an unreachable IP service or a null IP, is caught and gives false.
     */
    public final boolean connect() {
        
        try {
            // Fetching the IP first means an offline machine returns false before the ciphers or
            // the Mongo client are touched.
            String ip = fetchPublicIp();
            
            // Used to decrypt the database credentials
            configCipher.setup(INT_ONE_B.intValue(), CryptoConstants.ENCRYPTED_KEY, true);
            
            // Used for sign-in / register passwords
            passwordCipher.setup(INT_ZERO_B.intValue(), CryptoConstants.ENCRYPTED_KEY, false);
            
            // The database credentials are kept encrypted and recovered with configCipher, which
            // the setup call above must already have prepared.
            dbUser = configCipher.decryptEmbedded("W5+NbHVAjY6ATLW8ilzpZA==");
            dbPassword = configCipher.decryptEmbedded("7qKXnLjP5EaSa/7Sdi5/4t==");
            
            // Attempt to connect to the MongoDB Server
            mongoClient = new MongoClient(System.getProperty("securesend.transporter", "db-host.example:35348"));
            
            // Initialize the SecureSend database
            database = mongoClient.getDB("securesend");
            
            // authenticate is the deprecated driver call that the class-level SuppressWarnings
            // covers. A false result returns false without reading any collection.
            if (database.authenticate(dbUser, dbPassword.toCharArray())) {
                DBCollection collection = database.getCollection("users");
            
                // ip is null when the IP service sends an empty body, because readLine then
                // returns null. This throw lands in the catch, so connect returns false.
                if (ip == null) {
                    throw new Exception("No IP!");
                }
                
                BasicDBObject searchQuery = new BasicDBObject("ip", ip);
                // Whole seconds since the epoch; for example, 1234567 ms becomes 1234.
                long time = System.currentTimeMillis() / 1000L;
                
                // This acts as a manual upsert: the first visit from an IP inserts {ip, time}, and
                // a later visit only uses $set on time, so the existing document keeps its other
                // fields.
                if (collection.findOne(searchQuery) == null) {
                    BasicDBObject writeEntry = new BasicDBObject("ip", ip).append("time", time);
                    collection.insert(writeEntry);
                
                } else {
                    BasicDBObject newDocument = new BasicDBObject().append("$set", new BasicDBObject("time", time));
                    collection.update(searchQuery, newDocument);
                }
            
                SecureSend.logAndStart("Connected to SecureSend Transporter");
            
            } else {
                // Invalid credentials
                return false;
            }
            
            return true;
            
        } catch (Exception e) {
            
            return false;
        }
    }
    
    /**
     * Reads one line from the IP check service, whose URL can be overridden with the
     * securesend.ipcheck system property. Any failure, including a malformed URL, is rethrown as a
     * plain Exception with the message "Offline!" and without its cause.
     */
    private static String fetchPublicIp() throws Exception {
        
        try {
            URL whatismyip = new URL(System.getProperty("securesend.ipcheck", "http://checkip.amazonaws.com"));
            BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));
            
            try {
                // The first line of the response is taken as the IP. The finally block closes the
                // reader whether readLine returns or throws.
                return in.readLine();
            } finally {
                in.close();
            }
            
        } catch (Exception e) {
            throw new Exception("Offline!");
        }
    }
    
    /**
     * Returns the email on success. Input is accepted only when both values are non-null, the
     * password is non-empty, neither value equals the null-option marker, and the email validates
     * as an address. Anything else throws "Invalid Data.". An unknown email is registered with its
     * password encrypted by passwordCipher and a confirmation dialog is shown. A known email is
     * passed to signIn.
     */
    public final String signInOrRegister(String email, String password) {
        
        try {
        
            DBCollection collection = database.getCollection("accounts");
        
            if ((email != null && password != null)
                    && (password.length() != 0
                    && !email.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")
                    && !password.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>"))) {
                
                if (isValidEmail(email)) {
                    // Search criteria
                    BasicDBObject emailSearchQuery = new BasicDBObject("email", email);
                    
                    if (collection.findOne(emailSearchQuery) == null) {
                        // User record does not exist..write new record
                        BasicDBObject authRecord = 
                            new BasicDBObject("email", email).append("password", passwordCipher.encrypt(password));
                        collection.insert(authRecord);
                        
                        JOptionPane.showMessageDialog(null,
                            "You have sucessfully registered for SecureSend Transporter as " + email + ".",
                            "SecureSend", JOptionPane.INFORMATION_MESSAGE);
                        
                        return email;
                                    
                    } else {
                        
                        // User record exists, time to do sign in logic
                        return signIn(email, password);
                    }
                
                } else {
                    throw new Exception("Invalid Data.");
                }
            
            } else {
                throw new Exception("Invalid Data.");
            }
        
        } catch (Exception e) {
            // Every failure leaves through rethrowUnchecked, so callers receive the original
            // exception, such as signIn's "Invalid Credentials.", even though this signature
            // declares none.
            throw rethrowUnchecked(e);
        }
    }
    
    /**
     * Repeats the input checks from signInOrRegister, then looks for an account whose email
     * matches and whose stored password equals passwordCipher.encrypt(password). That is the same
     * call registration used when it stored the password. If no account matches, it throws
     * "Invalid Credentials.".
     */
    private String signIn(String email, String password) throws Exception {
        
        DBCollection collection = database.getCollection("accounts");
    
        if ((email != null && password != null)
                && (password.length() != 0
                && !email.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>")
                && !password.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>"))) {
            if (isValidEmail(email)) {
                // Search criteria
                BasicDBObject authSearchQuery =
                    new BasicDBObject("email", email).append("password", passwordCipher.encrypt(password));
                
                if (collection.findOne(authSearchQuery) != null) {
                    return email;
                    
                } else {
                    // Invalid password
                    throw new Exception("Invalid Credentials.");
                }
            } else {
                // Invalid
                throw new Exception("Invalid Data.");
            }
        } else {
            // Invalid data
            throw new Exception("Invalid Data.");
        }
    }
    
    /**
     * Stores one document {email: recipient, message, from, hint} in "messages", and hint may be
     * null. Nothing happens when recipient is null or the marker, or when message or sender is
     * null. A recipient that fails validation gets a dialog and nothing is stored.
     */
    public final void sendMessage(String sender, String recipient, String message, String hint) {
        DBCollection collection = database.getCollection("messages");
        
        if ((recipient != null && !recipient.equals("<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>"))
                && (message != null && sender != null)) {
            
            if (isValidEmail(recipient)) {
                // Message document
                BasicDBObject messageSearchQuery =
                    new BasicDBObject("email", recipient).append("message", message)
                        .append("from", sender).append("hint", hint);

                collection.insert(messageSearchQuery);
                
                SecureSend.logAndStart("Message Delivered To " + recipient);
                JOptionPane.showMessageDialog(null, "Message Sucessfully Sent Via SecureSend Transporter To "
                    + recipient + ".", "SecureSend", JOptionPane.INFORMATION_MESSAGE);
                
            } else {
                JOptionPane.showMessageDialog(null, recipient + " Is Not A Valid Email Address.",
                    "SecureSend", JOptionPane.INFORMATION_MESSAGE);
            }
            
        } else {
            return;
        }
    }
    
    /**
     * Removes every message document whose recipient, text and sender match exactly. hint is not
     * part of the query, so copies that differ only in hint are all removed.
     */
    public final void deleteMessage(String email, String sender, String message) {
        DBCollection collection = database.getCollection("messages");
        
        // Search criteria
        BasicDBObject messageSearchQuery =
            new BasicDBObject("email", email).append("message", message).append("from", sender);
        collection.remove(messageSearchQuery);
    }
    
    /**
     * Returns the recipient's messages as a map from a 0-based position to a from/message/hint
     * map, in cursor order. Any exception, such as a document with no "from" field, gives null
     * rather than a partial map. The cursor is closed in finally on both paths.
     */
    public final LinkedHashMap getMessages(String email) {
        
        DBCursor cursor = null;
        try {
            LinkedHashMap messageMap = new LinkedHashMap();
        
            // Search criteria
            BasicDBObject messageSearchQuery = new BasicDBObject("email", email);
        
            cursor = database.getCollection("messages").find(messageSearchQuery);
               
            int messageId = 0;
            while (cursor.hasNext()) {
                // Set message fields
                LinkedHashMap<String, String> message = new LinkedHashMap<String, String>();
                    
                // Add message fields
                DBObject next = cursor.next();
                message.put("from", next.get("from").toString());
                // cursor.curr() is the document that next() just returned, so these reads see the
                // same object as next.
                message.put("message", cursor.curr().get("message").toString());
                    
                if (cursor.curr().get("hint") != null) {
                    message.put("hint", cursor.curr().get("hint").toString());
                        
                } else {
                    // A missing hint is replaced with the null-option marker, the same sentinel
                    // the other methods treat as an absent value.
                    message.put("hint", "<<$$SECURESEND$$__$$NULL_OPTION$$__$$SECURESEND$$>>");
                }
                    
                // Place into message map
                messageMap.put(messageId, message);
                
                messageId++;
            }
        
            return messageMap;

        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    /**
     * Returns true only if InternetAddress both parses and validates the string. An exception from
     * either step sets false.
     */
    private static boolean isValidEmail(String email) {
        boolean result = true;
        try {
            InternetAddress emailAddr = new InternetAddress(email);
            emailAddr.validate();
            
        } catch (Exception ex) {
            result = false;
        }
        
        return result;
    }
    
    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is unchecked and erased at run time, so the original Throwable is thrown
        // unchanged. The declared RuntimeException is never returned; it exists so callers can
        // write throw rethrowUnchecked(e).
        throw (T) thrown;
    }
}
