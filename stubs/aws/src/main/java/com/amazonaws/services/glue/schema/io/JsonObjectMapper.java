// Stand-in for the catalog's schema library: the one Jackson mapper that writes and reads schemas.
package com.amazonaws.services.glue.schema.io;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JsonObjectMapper {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    public static ObjectMapper get() {
        return MAPPER;
    }
}
