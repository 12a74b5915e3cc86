/*
 * Builds a MongoDB connection string with the job's user name and password inserted after the
 * scheme, and takes the database name from its path. The constructor runs three steps in a fixed
 * order. The Atlas check comes first, because both the URL builder and the error message read it.
 * The URL is built next, and the database extraction parses that result.
 */
package com.amazonaws.glue.jdbc.commons;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import lombok.Getter;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class MongoConnStringParser {

    private static final Logger log = LogManager.getLogger(MongoConnStringParser.class);
    private String url;
    @Getter
    private String database;
    private Boolean isAtlasUrl;
    @Getter
    private final String MONGO_ATLAS_PREFIX = "mongodb+srv";
    @Getter
    private final String MONGO_PREFIX = "mongodb";

    public MongoConnStringParser(String mongoUrl, JdbcArguments jdbcArguments) {
        isAtlasUrl = determineIsAtlasUrl(mongoUrl);
        url = produceMongoUrlString(mongoUrl, jdbcArguments);
        database = produceMongoDatabaseString();
    }

    /**
     * True only for addresses starting with mongodb+srv. Any other scheme, even a misspelled one,
     * takes the plain branch and is rewritten to mongodb.
     */
    private Boolean determineIsAtlasUrl(String mongoUrl)
    {
        return mongoUrl.startsWith(MONGO_ATLAS_PREFIX);
    }

    private String produceMongoUrlString(String mongoUrl, JdbcArguments jdbcArguments)
    {
        verifyCorrectUrlFormat(mongoUrl);

        String url;
        if (isAtlasUrl) {
            url = MONGO_ATLAS_PREFIX + "://" + encode(jdbcArguments.getUsername()) + ":" + encode(jdbcArguments.getPassword()) + "@" + mongoUrl.split("//")[1];
        } else {
            url = MONGO_PREFIX + "://" + encode(jdbcArguments.getUsername()) + ":" + encode(jdbcArguments.getPassword()) + "@" + mongoUrl.split("//")[1];
        }
        return url;
    }

    // Percent-encodes a user name or password for the URL's user information, a space as %20
    private static String encode(String userInfo)
    {
        // URLEncoder already turns a literal plus into %2B, so every plus left over stands for a
        // space.
        return URLEncoder.encode(userInfo, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private void verifyCorrectUrlFormat(String mongoUrl)
    {
        // Check if the URL format contains the necessary components: protocol, host, and database
        Boolean isCorrectUrlFormat = false;
        try {
            isCorrectUrlFormat = mongoUrl.split("//")[1].split("/").length >= 2;
        } catch (Exception e) {
            handleUrlFormatException(mongoUrl);
        }

        if (!isCorrectUrlFormat) {
            handleUrlFormatException(mongoUrl);
        }
    }

    private void handleUrlFormatException(String mongoUrl)
    {
        String errorMessage = mongoUrl;
        if (isAtlasUrl) {
            errorMessage += " has an invalid input URL format. Expecting: " + MONGO_ATLAS_PREFIX + "://host/databaseName.";
        } else {
            errorMessage += " has an invalid input URL format. Expecting: " + MONGO_PREFIX + "://host:port/databaseName.";

        }
        // Throw an exception with the error message
        throw new RuntimeException(errorMessage);
    }

    private String produceMongoDatabaseString()
    {
        return url.split("//")[1].split("/")[1].split("\\?")[0];
    }

    public String getUrl() {
        return url;
    }

    public Boolean getIsAtlasUrl() {
        return isAtlasUrl;
    }
}
