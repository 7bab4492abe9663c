// Stand-in for the Transporter's MongoDB server: mongo-java-server's in-memory backend, which
// stores and queries for real, with the SCRAM-SHA-1 login (saslStart / saslContinue) that the
// 2.x driver's DB.authenticate uses, checked against one account.
package stubs;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

final class TransporterDatabase extends MemoryBackend {
    private static final int ITERATIONS = 4096;

    private final String user;
    private final byte[] salt = new byte[16];
    private final byte[] saltedPassword;
    private final SecureRandom random = new SecureRandom();
    /** The first two messages of each channel's conversation, kept for its last step. */
    private final Map<Channel, String> conversations = new HashMap<>();

    TransporterDatabase(String user, String password) throws Exception {
        this.user = user;
        random.nextBytes(salt);
        // MongoDB's SCRAM-SHA-1 works on the hex MD5 of "user:mongo:password"
        String hashed = hex(MessageDigest.getInstance("MD5")
            .digest((user + ":mongo:" + password).getBytes(StandardCharsets.UTF_8)));
        saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
            .generateSecret(new PBEKeySpec(hashed.toCharArray(), salt, ITERATIONS, 160)).getEncoded();
    }

    @Override
    public synchronized Document handleCommand(Channel channel, String database, String command, Document query) {
        if (command.equalsIgnoreCase("saslStart")) {
            return saslStart(channel, query);
        }
        if (command.equalsIgnoreCase("saslContinue")) {
            return saslContinue(channel, query);
        }
        return super.handleCommand(channel, database, command, query);
    }

    private Document saslStart(Channel channel, Document query) {
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
            throw authenticationFailed();
        }
        String clientFirstBare = payload(query).substring(3); // after the "n,," header
        Map<String, String> fields = fields(clientFirstBare);
        String name = fields.get("n").replace("=2C", ",").replace("=3D", "=");
        if (!user.equals(name)) {
            throw authenticationFailed();
        }
        byte[] nonce = new byte[18];
        random.nextBytes(nonce);
        String serverFirst = "r=" + fields.get("r") + Base64.getEncoder().encodeToString(nonce)
            + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversations.put(channel, clientFirstBare + "," + serverFirst);
        return reply(serverFirst, false);
    }

    private Document saslContinue(Channel channel, Document query) {
        String started = conversations.remove(channel);
        if (started == null) {
            throw authenticationFailed();
        }
        String clientFinal = payload(query);
        Map<String, String> fields = fields(clientFinal);
        // Unlike a MongoDB server, this does not check that the r= nonce in the final client
        // message equals the one sent in serverFirst; only the proof is verified.
        String authMessage = started + "," + clientFinal.substring(0, clientFinal.lastIndexOf(",p="));
        try {
            byte[] clientKey = hmac(saltedPassword, "Client Key");
            byte[] storedKey = MessageDigest.getInstance("SHA-1").digest(clientKey);
            byte[] signature = hmac(storedKey, authMessage);
            byte[] proof = Base64.getDecoder().decode(fields.get("p"));
            for (int i = 0; i < proof.length && i < signature.length; i++) {
                proof[i] ^= signature[i];
            }
            if (!MessageDigest.isEqual(storedKey, MessageDigest.getInstance("SHA-1").digest(proof))) {
                throw authenticationFailed();
            }
            byte[] serverSignature = hmac(hmac(saltedPassword, "Server Key"), authMessage);
            return reply("v=" + Base64.getEncoder().encodeToString(serverSignature), true);
        } catch (MongoServerError e) {
            throw e;
        } catch (Exception e) {
            throw authenticationFailed();
        }
    }

    private static String payload(Document query) {
        Object payload = query.get("payload");
        byte[] bytes = payload instanceof BinData ? ((BinData) payload).getData() : (byte[]) payload;
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static Map<String, String> fields(String message) {
        Map<String, String> fields = new HashMap<>();
        for (String field : message.split(",")) {
            if (field.length() > 1 && field.charAt(1) == '=') {
                fields.put(field.substring(0, 1), field.substring(2));
            }
        }
        return fields;
    }

    private static Document reply(String payload, boolean done) {
        Document reply = new Document("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }

    private static MongoServerError authenticationFailed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static byte[] hmac(byte[] key, String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
