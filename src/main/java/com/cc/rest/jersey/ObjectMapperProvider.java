/*
 * Chooses a Jackson ObjectMapper for a requested media type by delegating to the JSON or XML
 * mapper providers, and holds shared ISO 8601 date formats.
 */
package com.cc.rest.jersey;

import com.cc.rest.client.Requester;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ObjectMapperProvider {

    public static final DateFormat DATE_FORMAT_ISO8601 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
    public static final DateFormat DATE_FORMAT_ISO8601_WITHOUT_TIME = new SimpleDateFormat("yyyy-MM-dd");

    static {
        // Only the timestamp format is set to UTC, so its literal 'Z' suffix matches the printed
        // time; the date-only format keeps the default zone.
        DATE_FORMAT_ISO8601.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    public static ObjectMapper getObjectMapper(Requester.MEDIA_TYPE acceptType) {
        switch (acceptType) {
            case JSON :
                return JSONMapperProvider.getObjectMapper();
            case XML :
            case TEXT_XML :
                return XMLMapperProvider.getObjectMapper();
            // Any other media type yields null.
            default :
                return null;
        }
    }
}
