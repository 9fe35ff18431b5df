/*
 * Follows the JSON provider's pattern but builds an XmlMapper, so the shared mapper reads and
 * writes XML; getObjectMapper() returns null until init() runs.
 */
package com.cc.rest.jersey;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.xml.XmlMapper;

public class XMLMapperProvider {

    private static ObjectMapper objectMapper;

    public static void init() {
        objectMapper = new XmlMapper();
        objectMapper.setDateFormat(ObjectMapperProvider.DATE_FORMAT_ISO8601);
    }

    public static ObjectMapper getObjectMapper() {
        return objectMapper;
    }
}
