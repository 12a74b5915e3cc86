// Stand-in for a MongoDB server's authentication: mongo-java-server's memory backend, which has no saslStart, with
// SCRAM-SHA-1 (RFC 5802, with MongoDB's digested password) of the users it is given. The right password passes, a
// wrong one or an unknown user is refused with AuthenticationFailed. Serve it with new MongoServer(backend).bind().
package stubs.mongo;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.BinData;
import de.bwaldvogel.mongo.bson.Document;
import de.bwaldvogel.mongo.exception.MongoServerError;
import io.netty.channel.Channel;

public class ScramMemoryBackend extends MemoryBackend {

    private static final int ITERATIONS = 10000;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Map<String, String> passwords;
    private final Map<Channel, Conversation> conversations = new ConcurrentHashMap<>();

    // One SCRAM exchange: what the server has said and the keys it checks the client's proof with
    private static final class Conversation {
        String nonce;
        String firstMessages;
        byte[] storedKey;
        byte[] serverKey;
    }

    public ScramMemoryBackend(Map<String, String> passwords) {
        this.passwords = passwords;
    }

    @Override
    public Document handleCommand(Channel channel, String database, String command, Document query) {
        try {
            // The database the command names is not read: a user passes on any database, whereas
            // MongoDB checks users in the database authenticated against.
            if (command.equalsIgnoreCase("saslStart")) {
                return saslStart(channel, query);
            } else if (command.equalsIgnoreCase("saslContinue")) {
                return saslContinue(channel, query);
            }
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        // No finished login is recorded, so other commands reach the memory backend from channels
        // that never authenticated, unlike a MongoDB server with access control on.
        return super.handleCommand(channel, database, command, query);
    }

    @Override
    public void handleClose(Channel channel) {
        conversations.remove(channel);
        super.handleClose(channel);
    }

    private Document saslStart(Channel channel, Document query) throws GeneralSecurityException {
        // Only SCRAM-SHA-1 is taken here; SCRAM-SHA-256, which MongoDB servers also offer, fails
        // as AuthenticationFailed.
        if (!"SCRAM-SHA-1".equals(query.get("mechanism"))) {
            throw failed();
        }
        String clientFirst = text(query);
        String bare = clientFirst.substring(clientFirst.indexOf(",,") + 2);
        String user = attribute(bare, "n").replace("=2C", ",").replace("=3D", "=");
        String password = passwords.get(user);
        if (!clientFirst.startsWith("n,") || password == null) {
            throw failed();
        }
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        byte[] nonce = new byte[18];
        RANDOM.nextBytes(nonce);
        Conversation conversation = new Conversation();
        conversation.nonce = attribute(bare, "r") + Base64.getEncoder().encodeToString(nonce);
        String serverFirst = "r=" + conversation.nonce + ",s=" + Base64.getEncoder().encodeToString(salt) + ",i=" + ITERATIONS;
        conversation.firstMessages = bare + "," + serverFirst;
        // The salt is drawn anew at each saslStart, where MongoDB keeps one stored salt per user.
        byte[] saltedPassword = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                .generateSecret(new PBEKeySpec(digest("MD5", user + ":mongo:" + password), salt, ITERATIONS, 160)).getEncoded();
        conversation.storedKey = MessageDigest.getInstance("SHA-1").digest(hmac(saltedPassword, "Client Key"));
        conversation.serverKey = hmac(saltedPassword, "Server Key");
        conversations.put(channel, conversation);
        return reply(false, serverFirst);
    }

    private Document saslContinue(Channel channel, Document query) throws GeneralSecurityException {
        Conversation conversation = conversations.remove(channel);
        String clientFinal = text(query);
        int proofAt = clientFinal.lastIndexOf(",p=");
        if (conversation == null || proofAt < 0 || !conversation.nonce.equals(attribute(clientFinal, "r"))) {
            throw failed();
        }
        String authMessage = conversation.firstMessages + "," + clientFinal.substring(0, proofAt);
        byte[] clientKey = Base64.getDecoder().decode(clientFinal.substring(proofAt + 3));
        byte[] clientSignature = hmac(conversation.storedKey, authMessage);
        for (int i = 0; i < clientKey.length && i < clientSignature.length; i++) {
            clientKey[i] ^= clientSignature[i];
        }
        if (!MessageDigest.isEqual(conversation.storedKey, MessageDigest.getInstance("SHA-1").digest(clientKey))) {
            throw failed();
        }
        return reply(true, "v=" + Base64.getEncoder().encodeToString(hmac(conversation.serverKey, authMessage)));
    }

    private static MongoServerError failed() {
        return new MongoServerError(18, "AuthenticationFailed", "Authentication failed.");
    }

    private static String text(Document query) {
        return new String(((BinData) query.get("payload")).getData(), StandardCharsets.UTF_8);
    }

    private static String attribute(String message, String name) {
        for (String part : message.split(",")) {
            if (part.startsWith(name + "=")) {
                return part.substring(name.length() + 1);
            }
        }
        return "";
    }

    private static char[] digest(String algorithm, String text) throws GeneralSecurityException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString().toCharArray();
    }

    private static byte[] hmac(byte[] key, String text) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key, "HmacSHA1"));
        return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    }

    private static Document reply(boolean done, String payload) {
        Document reply = new Document();
        reply.put("conversationId", 1);
        reply.put("done", done);
        reply.put("payload", new BinData(payload.getBytes(StandardCharsets.UTF_8)));
        reply.put("ok", 1.0);
        return reply;
    }
}
