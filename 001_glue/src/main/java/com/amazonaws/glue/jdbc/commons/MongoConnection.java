/*
 * Opens a MongoDB client for a parsed address and keeps it only if the named database is listed on
 * the server. Atlas addresses get a single attempt. Other addresses try SSL with host matching,
 * then SSL without host matching, then no SSL. Each failure either stops the chain with an
 * exception or is logged and passed on to the next attempt. connect runs the same chain, closes
 * the client again and reports only whether one was obtained.
 */
package com.amazonaws.glue.jdbc.commons;

import com.mongodb.ConnectionString;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCursor;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.With;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Builder
@AllArgsConstructor
public class MongoConnection {

    private static final Logger log = LogManager.getLogger(MongoConnection.class);
    @With
    private String mongoUrl;
    @With
    private JdbcArguments jdbcArguments;

    public boolean connect(boolean enforceSSL) {
        // The client is closed on leaving the block. A null client is allowed by
        // try-with-resources and yields false.
        try (MongoClient client = getMongoClient(enforceSSL)) {
            return client != null;
        } catch (Exception e) {
            // Catch any exceptions and log warnings
            log.warn(e);
        }
        return false;
    }

    public MongoClient getMongoClient(boolean enforceSSL)
    {
        MongoClient client;
        // Each message handed to an attempt describes the fallback that follows if that attempt
        // fails.
        String logInfoSslAndHostMatching = "SSL connection to data store using host matching failed. Retrying without host matching. ";
        String logInfoSsl = "SSL connection to data store failed. Retrying without SSL. ";
        String logInfoNoSsl = "Can not connect to MongoDB database! ";

        MongoConnStringParser mongoConnStringParser = new MongoConnStringParser(mongoUrl, jdbcArguments);
        Boolean isAtlasUrl = mongoConnStringParser.getIsAtlasUrl();
        String url = mongoConnStringParser.getUrl();
        String database = mongoConnStringParser.getDatabase();

        if (isAtlasUrl ) {
            return attemptAtlasConnection(url, database);
        }

        // Try connecting to the database with SSL enabled
        String sslUrl = url + (url.contains("?") ? "&" : "?") + "ssl=true";
        // The SSL option was joined with & when the address already had options, so .../db?a=1
        // became .../db?a=1&ssl=true.
        client = attemptConnection(sslUrl, database, enforceSSL, logInfoSslAndHostMatching);
        if (client != null) {
            return client;
        }

        // If SSL connection with host matching fails, disable host matching and retry
        sslUrl += "&sslInvalidHostNameAllowed=true";
        // By now the SSL URL always has a query, so joining the extra option with & keeps it well
        // formed.
        client = attemptConnection(sslUrl, database, enforceSSL, logInfoSsl);
        if (client != null) {
            return client;
        }

        // If SSL connection fails, connect without SSL
        return attemptConnection(url, database, enforceSSL, logInfoNoSsl);
    }

    private MongoClient attemptAtlasConnection(String url, String database) {
        try {
            MongoClient client = createMongoClient(url);
            return getClientIfContainsDatabase(database, client);
        } catch (Exception e) {
            // Atlas has no fallback, so any failure ends here, including a missing database.
            throw new RuntimeException("Can not connect to MongoDB Atlas database! " + e.getMessage(), e);
        }
    }

    private MongoClient attemptConnection(String url, String database, Boolean enforceSSL, String logInfo) {
        try {
            MongoClient client = createMongoClient(url);
            return getClientIfContainsDatabase(database, client);
        } catch (Exception e) {
            handleConnectionException(e, enforceSSL, url, database, logInfo);
            return null;
        }
    }

    private MongoClient createMongoClient(String url) {
        return MongoClients.create(new ConnectionString(url));
    }

    private void handleConnectionException(Exception e, Boolean enforceSSL, String url, String database, String logInfo) {
        // This check runs first, so with enforced SSL the first failed attempt throws and no later
        // attempt runs.
        if (enforceSSL) {
            // If SSL is enforced, no fallback is attempted
            throw new RuntimeException("Full SSL connection to data store using host matching failed. " + e.getMessage(), e);
        }
        // The SSL URLs end with an option, so this normally matches only the final plain attempt
        // when the address had no query options. Otherwise the failure is just logged and null
        // goes back up to getMongoClient and connect.
        if (url.endsWith(database)) {
            // If the URL ends with the database name
            throw new RuntimeException(logInfo + e.getMessage(), e);
        }
        log.info(logInfo, e);
    }

    private MongoClient getClientIfContainsDatabase(String database, MongoClient client) throws RuntimeException
    {
        try {
            // Listing database names needs the server, so connection or login failures show up
            // here as runtime exceptions. They are handled the same way as a missing database.
            if (isDatabaseExist(database, client)) {
                return client;
            } else {
                throw new RuntimeException("Database " + database + " does not exist.");
            }
        } catch (RuntimeException e) {
            // A client that is not handed back is closed
            client.close();
            throw e;
        }
    }

    /**
     * Walks the listed names and stops at the first exact, case-sensitive match. Returns false
     * when no name matches or the server lists none.
     */
    public Boolean isDatabaseExist(String databaseName, MongoClient client)
    {
            // List the databases available on the server
            MongoCursor<String> databasesCursor = client.listDatabaseNames().iterator();

            while (databasesCursor.hasNext()) {
                String currDatabaseName = databasesCursor.next();
                // Check if the connected database matches the specified one
                if (currDatabaseName.equals(databaseName)) {
                    return true;
                }
            }
            return false;
    }

}
