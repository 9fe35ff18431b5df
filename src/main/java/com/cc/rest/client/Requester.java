/*
 * Sends HTTP requests through a named client configuration created by ClientConfigurator and turns
 * the responses into objects. request checks that the name exists and returns a RequesterSteps
 * that builds a WebTarget from the path, sub-paths, path parameters and query parameters, then
 * makes one HTTP call and stores the Response. The response readers first check the media type and
 * status, turn error bodies into a CCRestException built from RestError, and map successful bodies
 * with the Jackson mapper chosen by the response media type. Each step object holds the mutable
 * state of a single request.
 */
package com.cc.rest.client;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_ERROR;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.JSONMapperProvider;
import com.cc.rest.jersey.ObjectMapperProvider;
import com.cc.rest.jersey.XMLMapperProvider;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.databind.JsonMappingException;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import javax.ws.rs.client.Entity;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class Requester {
	
	/**
	 * Checked before the JSON and XML mapper providers are initialised.
	 */
	private static boolean mappersInitialized = false;
	

	/**
	 * Wraps the JAX-RS media types. The chosen constant sets both the accepted type of the request
	 * and the mapper that ObjectMapperProvider returns.
	 */
	public enum MEDIA_TYPE {
		JSON(MediaType.APPLICATION_JSON_TYPE), 
		XML(MediaType.APPLICATION_XML_TYPE),
		TEXT_HTML(MediaType.TEXT_HTML_TYPE),
		TEXT_PLAIN(MediaType.TEXT_PLAIN_TYPE),
		TEXT_XML(MediaType.TEXT_XML_TYPE),
		WILDCARD(MediaType.WILDCARD_TYPE),
		MULTIPART_FORM_DATA(MediaType.MULTIPART_FORM_DATA_TYPE),
		OCTET_STREAM(MediaType.APPLICATION_OCTET_STREAM_TYPE);

		private final MediaType contentType;

		private MEDIA_TYPE(MediaType contentType) {
			this.contentType = contentType;
		}
		
		public MediaType getContentType(){
			return contentType;
		}
	}
	


	public static PathStep request() {
		return request(ClientConfigurator.DEFAULT_CONFIGURATION_NAME);
	}
	
	public static PathStep request(String configurationName) {
		initClientAndWebResource(configurationName);
		// The name is known to exist at this point, but its client may still be null if neither
		// noSSL nor complete has run for that configuration.
		return new RequesterSteps(ClientConfigurator.clientConfigurations.get(configurationName));
	}
	
	
	
	
	/**
	 * configure must have run at least once, because the map is created by the first Configurator
	 * and containsKey is called on it here.
	 */
	private static void initClientAndWebResource(String configurationName){
			if (!ClientConfigurator.clientConfigurations.containsKey(configurationName)) {
				throw new RuntimeException("Configuration with name '" + configurationName +"' does not exists! Cannot perform request!");
			}
		if (!mappersInitialized) {
			JSONMapperProvider.init();
			XMLMapperProvider.init();
		}
	}
	

	
	
	
	
	/******************** REQUEST INTERFACES *********************/
	public interface EndpointStep{
		PathStep endpoint(String targetEndpointUrl);
	}
	
	public interface PathStep{
		SubPathStep path(IREST_PATH reqPath);
	}
	
	/**
	 * Because it extends PathParamStep, the caller can go straight from path to a path parameter,
	 * a query parameter or the request itself.
	 */
	public interface SubPathStep extends PathParamStep{
		PathParamStep subPath(IREST_PATH subPath);
	}
	
	public interface PathParamStep extends QueryParams{
		PathParamStep subPath(IREST_PATH subPath);
		QueryParams pathParam(Object pathParam);
	}
	
	public interface QueryParams extends RequestStep{
		QueryParams queryParam(IPARAM reqParam, Object value);
	}
	
	public interface RequestStep{
		ResponseStep get(MEDIA_TYPE responseType);
		ResponseStep post(Object entity) throws Exception;
		ResponseStep post(Object entity, MEDIA_TYPE requestType, MEDIA_TYPE responseType) throws Exception;
		ResponseStep post() throws Exception;
		ResponseStep put(Object entity) throws Exception;
		ResponseStep delete() throws Exception;
	}
	public interface ResponseStep {
		<T> T getResponseObject(Class<T> objectType) throws Exception;
		<T> List<T> getResponseList(Class<T> objectType) throws Exception;
		void prettyPrint() throws Exception;
		void printEverything() throws Exception;
	}

	
	
	/******************** REQUEST IMPLEMENTATION *********************/
	private static class RequesterSteps implements PathStep, SubPathStep, PathParamStep, QueryParams, ResponseStep {
		
		private final ClientConfiguration currentClientConfiguration;
		
		private WebTarget webTarget;
		
		private Response serverResponse;
		
		/**
		 * Overwritten by get and by every post and put variant except post(), while delete keeps
		 * whatever value it had before.
		 */
		private MEDIA_TYPE responseType = MEDIA_TYPE.JSON; // by default all response expecting are in JSON type 
		
		private RequesterSteps(ClientConfiguration currentClientConfiguration) {
			this.currentClientConfiguration = currentClientConfiguration;
		}
		
		
		
		/**
		 * Changes responseType for the rest of this object's life, so later reads also use the
		 * JSON mapper.
		 */
		private <T> T readErrorEntity(Class<T> objectType) throws Exception {
			responseType = MEDIA_TYPE.JSON; // we expect all error responses in JSON format
			return readEntity(objectType);
		}
		
		
		
		private <T> T readEntity(Class<T> objectType) throws Exception {
			
			// A 204 response returns null instead of trying to parse an empty body.
			if (serverResponse.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
				return null;
			}
			// Buffering lets the body be read again, for example after checkForError has already
			// printed it.
			serverResponse.bufferEntity();
			return ObjectMapperProvider.getObjectMapper(responseType).readValue(serverResponse.readEntity(InputStream.class), objectType);
		}
		
		/**
		 * No buffering here, so this read consumes the entity stream.
		 */
		private <T> List<T> readEntityAsList(Class<T> objectType) throws Exception {
			if (serverResponse.getStatus() == Response.Status.NO_CONTENT.getStatusCode()) {
				return null;
			}
			return ObjectMapperProvider.getObjectMapper(responseType).readValue(serverResponse.readEntity(InputStream.class),
					ObjectMapperProvider.getObjectMapper(responseType).getTypeFactory().constructCollectionType(List.class, objectType));
		}
		
		private void checkForError() throws Exception{
			System.out.println("Server Response Media Type: " + serverResponse.getMediaType());
			System.out.println("Requested Response Media Type: " + responseType.getContentType());
			
			// A response without a Content-Type skips this check. isCompatible treats wildcards as
			// matching, so a JSON body passes when WILDCARD was requested.
			if (serverResponse.getMediaType() != null && !serverResponse.getMediaType().isCompatible(responseType.getContentType())) {
				printEverything();
				throw new CCRestException(new IREST_ERROR() {
					
					@Override
					public String getMessage() {
						return "Server response not in desired media type. Maybe server returned http error page!";
					}
					
					@Override
					public String getDeveloperMessage() {
						return "Server response not in desired media type. Maybe server returned http error page!";
					}
					
					@Override
					public String getCode() {
						return String.valueOf(HttpStatus.BAD_REQUEST.value());
					}
				});
			}
			
			// The status is tested as text for a leading 2, so 200 to 299 pass. A 404, for
			// example, gives "404", so the body is buffered, printed, parsed as a JSON RestError
			// and thrown.
			if (!(serverResponse.getStatus()+"").startsWith("2") && serverResponse.getStatus() != Response.Status.NO_CONTENT.getStatusCode()) {
				
				serverResponse.bufferEntity();
				System.out.println(serverResponse.readEntity(String.class));
				System.out.println("========ERROR JSON=======");
				throw new CCRestException(readErrorEntity(RestError.class));
				
			}
		}
		
		@Override
		public <T> List<T> getResponseList(Class<T> objectType) throws Exception {
			checkForError();
			return readEntityAsList(objectType);
		}

		@Override
		public <T> T getResponseObject(Class<T> objectType) throws Exception {
			// Lists are rejected here because getResponseList builds the collection type the
			// mapper needs.
			if (List.class.isAssignableFrom(objectType)) {
				throw new CCRestException(new RestError(HttpStatus.BAD_REQUEST, "noListAllowed", "For getting list of objects use getResponseList method!", "For getting list of objects use getResponseList method!", "", null));
			}
			checkForError();
			// String targets get the raw body without going through a mapper.
			if (String.class.isAssignableFrom(objectType)) {
				return (T)serverResponse.readEntity(String.class);
			}
			return readEntity(objectType);
		}

		

		@Override
		public void prettyPrint() throws JsonGenerationException, JsonMappingException, IOException {
			// The body is read as a generic Object and written back with the indenting printer of
			// the mapper for the current responseType.
			System.out.println(ObjectMapperProvider.getObjectMapper(responseType).writerWithDefaultPrettyPrinter().writeValueAsString(serverResponse.readEntity(Object.class)));
		}


		@Override
		public void printEverything() throws JsonGenerationException, JsonMappingException, IOException {
			this.serverResponse.bufferEntity();
			System.out.println(this.serverResponse.readEntity(String.class));
		}

		
		
		
		/*** WEBTAGET STEPS START ***/ 
		@Override
		public SubPathStep path(IREST_PATH path) {
			System.out.println(currentClientConfiguration.getConfiguredClient());
			System.out.println(currentClientConfiguration.getTargetEndpoint());
			// Each call starts again from the configured endpoint, so any earlier path, parameters
			// or WebTarget are dropped.
			webTarget = currentClientConfiguration.getConfiguredClient().target(currentClientConfiguration.getTargetEndpoint()).path(path.getPath());
			return this;
		}

		@Override
		public PathParamStep subPath(IREST_PATH subPath) {
			webTarget = webTarget.path(subPath.getPath());
			return this;
		}
		
		@Override
		public QueryParams pathParam(Object pathParam) {
			webTarget = webTarget.path(String.valueOf(pathParam));
			return this;
		}
		
		@Override
		public QueryParams queryParam(IPARAM queryParam, Object value) {
			String stringValue = null;
			// A null value, or one whose text form is empty, adds no parameter. Dates are
			// formatted with a clone of the JSON mapper's DateFormat, so the mapper's shared
			// instance is never used directly.
			if (value != null && !String.valueOf(value).isEmpty()) {
				if (value instanceof java.util.Date) {
					stringValue = ((DateFormat)ObjectMapperProvider.getObjectMapper(MEDIA_TYPE.JSON).getSerializationConfig().getDateFormat().clone()).format((Date)value);
				} else {
					stringValue = String.valueOf(value);
				}
				webTarget = webTarget.queryParam(queryParam.getStringValue(), value != null ? stringValue : null);
			}
			return this;
		}
		/*** WEBTAGET STEPS END ***/ 
		
		
		
		
		
		
		/*** REQUEST STEPS START ***/
		@Override
		public ResponseStep get(MEDIA_TYPE responseType) {
			System.out.println("======= GET " + webTarget);
			this.responseType = responseType;
			long startTime = System.currentTimeMillis();
			serverResponse = webTarget.request(responseType.getContentType()).get();
			// Integer division truncates, so 1999 ms is reported as 1 second.
			System.out.println("Total request read time: "+((System.currentTimeMillis() - startTime)/1000)+" seconds");
			return this;
		}
		
		
		@Override
		public ResponseStep post(Object entity) throws Exception {
			System.out.println("======= POST " + webTarget);
			// This overload both sends its body and expects its response as JSON.
			this.responseType = MEDIA_TYPE.JSON;
			this.serverResponse = webTarget.request(responseType.getContentType()).post(Entity.entity(entity, responseType.getContentType()));
			// POST, PUT and DELETE check for errors straight away and throw here, while get leaves
			// the check until a response reader is called.
			checkForError();
			return this;
		}
		@Override
		public ResponseStep post(Object entity, MEDIA_TYPE requestType, MEDIA_TYPE responseType) throws Exception{
			System.out.println("======= POST " + webTarget);
			this.responseType = responseType;
			this.serverResponse = webTarget.request(responseType.getContentType()).post(Entity.entity(entity, requestType.getContentType()));
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep post() throws Exception{
			System.out.println("======= POST " + webTarget);
			// No accepted type is set and responseType keeps its earlier value, which is JSON by
			// default, so checkForError compares against that.
			this.serverResponse = webTarget.request().post(null);
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep put(Object entity) throws Exception{
			System.out.println("======= PUT " + webTarget);
			this.responseType = MEDIA_TYPE.JSON;
			this.serverResponse = webTarget.request(responseType.getContentType()).put(Entity.entity(entity, responseType.getContentType()));
			checkForError();
			return this;
		}
		
		@Override
		public ResponseStep delete() throws Exception{
			System.out.println("======= DELETE " + webTarget);
			this.serverResponse = webTarget.request().delete();
			checkForError();
			return this;
		}
		
		
	}
	/*** REQUEST STEPS END ***/

	
	
	
}
