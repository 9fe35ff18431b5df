/*
 * Keeps one shared JSON ObjectMapper in a static field; init() must run before getObjectMapper(),
 * which returns null until then, and each later init() replaces the mapper.
 */
package com.cc.rest.jersey;

import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONMapperProvider {

    private static ObjectMapper objectMapper;

    public static void init() {
        objectMapper = new ObjectMapper();
        objectMapper.setDateFormat(ObjectMapperProvider.DATE_FORMAT_ISO8601);
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
