/*
 * Configures the Jersey application served under the "resources" path. It registers Jackson JSON
 * and XML support and multipart handling, scans two packages for resources and filters, and turns
 * request tracing off.
 */
package com.cc.rest.jersey;

import com.fasterxml.jackson.jaxrs.xml.JacksonJaxbXMLProvider;

import javax.ws.rs.ApplicationPath;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;

@ApplicationPath("resources")
public class CCRestResources extends ResourceConfig {
    public CCRestResources() {

        register(JacksonFeature.class);
        register(JacksonJaxbXMLProvider.class);
        register(MultiPartFeature.class);
        packages("com.cc.rest.jersey");
        packages("com.cc.rest.cache.filters");
        property(ServerProperties.TRACING, "OFF");
    }
}
