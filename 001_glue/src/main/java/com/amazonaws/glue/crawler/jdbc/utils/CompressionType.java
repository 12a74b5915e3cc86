/*
 * Maps compression names and a stream's leading bytes to a compression kind. Names match
 * case-insensitively through getType, which Jackson reaches via forValue, and toString returns the
 * lowercase form. Byte detection tests the constants in declaration order and falls back to
 * UNKNOWN.
 */
package com.amazonaws.glue.crawler.jdbc.utils;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum  CompressionType {
    NONE(Collections.emptyList()),
    UNKNOWN(Collections.emptyList());
    private static final Logger log = LogManager.getLogger(CompressionType.class);
    private List<Byte> magicBytes;

    CompressionType(List<Byte> magicBytes) {
        this.magicBytes = magicBytes;
    }

    /**
     * Upper-cases the name before valueOf, so "none" and "None" both give NONE. An unmatched name
     * is logged and yields empty, while a null name throws from toUpperCase.
     */
    public static Optional<CompressionType> getType(String compressionName) {
        try {
            return Optional.of(CompressionType.valueOf(compressionName.toUpperCase()));
        } catch (IllegalArgumentException e) {
            log.info("Unknown compressionType:{}", compressionName);
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return super.toString().toLowerCase();
    }

    @JsonCreator
    public static CompressionType forValue(String value) {
        // Turns an empty lookup into an exception, so JSON naming an unknown compression fails to
        // deserialize.
        return getType(value).orElseThrow(() -> new IllegalArgumentException(value + " is not a compression type!"));
    }

    public static CompressionType getCompressionType(List<Byte> firstBytes) {
        for (CompressionType type : CompressionType.values()) {
            if (compareMagicBytes(firstBytes, type)) {
                return type;
            }
        }
        return CompressionType.UNKNOWN;
    }

    private static boolean compareMagicBytes(List<Byte> firstBytes, CompressionType type) {
        List<Byte> compressionBytes = type.magicBytes;
        switch (type) {
            case UNKNOWN:
                return false;
            case NONE:
                return false;
            default:
                // Compares only the shared prefix. With one leading byte against a two-byte
                // signature, a one-element list meets a two-element list and is never equal.
                return firstBytes.subList(0, Math.min(firstBytes.size(), compressionBytes.size())).equals(compressionBytes);
        }
    }
}
