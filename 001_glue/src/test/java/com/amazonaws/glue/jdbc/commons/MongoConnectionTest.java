package com.amazonaws.glue.jdbc.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import de.bwaldvogel.mongo.MongoServer;
import org.bson.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stubs.mongo.ScramMemoryBackend;

/**
 * The MongoDB connection check against the stand-in server, which has no TLS: each SSL try waits out the driver's
 * server selection (30 s), so the checks run side by side.
 */
class MongoConnectionTest {

    private static final JdbcArguments CRAWLER = new JdbcArguments("crawler", "s3cret");
    private static final JdbcArguments RESERVED = new JdbcArguments("etl", "p@ss w:rd/+");
    private static MongoServer server;
    private static String host;

    @BeforeAll
    static void serverWithADatabase() {
        server = new MongoServer(new ScramMemoryBackend(Map.of(CRAWLER.getUsername(), CRAWLER.getPassword(),
                RESERVED.getUsername(), RESERVED.getPassword())));
        InetSocketAddress address = server.bind();
        host = address.getHostString() + ":" + address.getPort();
        try (MongoClient client = MongoClients.create("mongodb://crawler:s3cret@" + host + "/sales")) {
            client.getDatabase("sales").getCollection("orders").insertOne(new Document("id", 1));
        }
    }

    @AfterAll
    static void stopServer() {
        server.shutdownNow();
    }

    private static Future<Boolean> connect(ExecutorService pool, String database, String password, boolean enforceSSL) {
        MongoConnection connection = MongoConnection.builder().mongoUrl("mongodb://" + host + "/" + database)
                .jdbcArguments(new JdbcArguments(CRAWLER.getUsername(), password)).build();
        return pool.submit(() -> connection.connect(enforceSSL));
    }

    @Test
    void aDatabaseIsReachableOnlyIfItExistsAndThePasswordIsRight() throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(5);
        Future<Boolean> existing = connect(pool, "sales", CRAWLER.getPassword(), false);
        Future<Boolean> missing = connect(pool, "archive", CRAWLER.getPassword(), false);
        Future<Boolean> wrongPassword = connect(pool, "sales", "wrong", false);
        Future<Boolean> sslEnforced = connect(pool, "sales", CRAWLER.getPassword(), true);
        MongoConnection withOptions = MongoConnection.builder().mongoUrl("mongodb://" + host + "/sales?connectTimeoutMS=5000")
                .jdbcArguments(RESERVED).build();
        Future<Boolean> reservedCharactersAndOptions = pool.submit(() -> withOptions.connect(false));
        assertTrue(existing.get());
        assertFalse(missing.get());
        assertFalse(wrongPassword.get());
        assertFalse(sslEnforced.get());
        assertTrue(reservedCharactersAndOptions.get());
        pool.shutdown();
        // Each check closes every client it opened: the driver's threads for the server end
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().endsWith(host)) {
                thread.join(10000);
                assertFalse(thread.isAlive(), thread.getName() + " is left running");
            }
        }
    }

    @Test
    void theParserNeedsADatabaseAndTellsAtlasUrlsApart() {
        MongoConnStringParser atlas = new MongoConnStringParser("mongodb+srv://cluster0.example.net/sales", CRAWLER);
        assertTrue(atlas.getIsAtlasUrl());
        assertEquals("mongodb+srv://crawler:s3cret@cluster0.example.net/sales", atlas.getUrl());
        assertEquals("sales", atlas.getDatabase());
        assertFalse(new MongoConnStringParser("mongodb://db.example.com:27017/sales", CRAWLER).getIsAtlasUrl());

        RuntimeException e = assertThrows(RuntimeException.class, () -> new MongoConnStringParser("mongodb://db.example.com:27017", CRAWLER));
        assertEquals("mongodb://db.example.com:27017 has an invalid input URL format. Expecting: mongodb://host:port/databaseName.", e.getMessage());
        e = assertThrows(RuntimeException.class, () -> new MongoConnStringParser("mongodb+srv://cluster0.example.net", CRAWLER));
        assertEquals("mongodb+srv://cluster0.example.net has an invalid input URL format. Expecting: mongodb+srv://host/databaseName.", e.getMessage());
    }
}
