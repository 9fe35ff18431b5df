/*
 * Tests the Requester fluent chain against an in-process Grizzly server running CCRestResources
 * with ItemResource. start() launches plain HTTP and registers the unnamed default client
 * configuration once, so every Requester.request() call without a name goes to that server; the
 * server stops after all tests. Each request is built from a path, sub-paths, path parameters and
 * query parameters, then an HTTP method with media types, and is read with getResponseObject or
 * getResponseList. ItemResource echoes or transforms its input, so the assertions can check the
 * built URL, the bodies and how errors are mapped. startServer and endpoint are shared with the
 * TLS test.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cc.rest.client.enumerators.IPARAM;
import com.cc.rest.client.enumerators.IREST_PATH;
import com.cc.rest.error.CCRestException;
import com.cc.rest.error.RestError;
import com.cc.rest.http.HttpStatus;
import com.cc.rest.jersey.CCRestResources;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequesterTest {

	/**
	 * Public fields and a public no-arg constructor let the JSON and XML mappers create and fill
	 * it.
	 */
	public static class Item {
		public String name;
		public int count;

		public Item() {
		}

		Item(String name, int count) {
			this.name = name;
			this.count = count;
		}
	}

	/**
	 * Each constant maps to its lower-case name, so ITEMS gives "items", matching ItemResource's
	 * path segments.
	 */
	enum Paths implements IREST_PATH {
		ITEMS, ECHO, PAGE, UPLOAD, TOUCH, MISSING;

		@Override
		public String getPath() {
			return name().toLowerCase();
		}
	}

	/**
	 * Query parameter names; for example, SINCE becomes "since".
	 */
	enum Params implements IPARAM {
		SINCE, TEXT, EMPTY;

		@Override
		public String getStringValue() {
			return name().toLowerCase();
		}
	}

	@Path("items")
	public static class ItemResource {
		/**
		 * Puts the path and query the server received into name, so a test can compare it with the
		 * URL the client built.
		 */
		@GET
		@Path("echo/{id}")
		@Produces(MediaType.APPLICATION_JSON + ";charset=UTF-8")
		public Item echo(@Context UriInfo uriInfo) {
			return new Item(uriInfo.getRequestUri().getPath() + "?" + uriInfo.getRequestUri().getQuery(), 0);
		}

		/**
		 * Serves either JSON or XML, chosen by the request's Accept type.
		 */
		@GET
		@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
		public List<Item> list() {
			return Arrays.asList(new Item("a", 1), new Item("b", 2));
		}

		@GET
		@Path("page")
		public Response page() {
			return Response.ok("<p>page</p>", MediaType.TEXT_HTML).build();
		}

		/**
		 * Increments count, so posting an item with count 1 returns count 2.
		 */
		@POST
		@Consumes(MediaType.APPLICATION_JSON)
		@Produces(MediaType.APPLICATION_JSON)
		public Item add(Item item) {
			item.count++;
			return item;
		}

		@POST
		@Path("upload")
		@Consumes(MediaType.MULTIPART_FORM_DATA)
		@Produces(MediaType.APPLICATION_JSON)
		public Item upload(@FormDataParam("name") String name) {
			return new Item("uploaded " + name, 0);
		}

		/**
		 * A POST without a body, reached by post() with no argument.
		 */
		@POST
		@Path("touch")
		@Produces(MediaType.APPLICATION_JSON)
		public Item touch() {
			return new Item("touched", 0);
		}

		@PUT
		@Consumes(MediaType.APPLICATION_JSON)
		@Produces(MediaType.APPLICATION_JSON)
		public Item replace(Item item) {
			return new Item("replaced " + item.name, item.count);
		}

		@DELETE
		@Path("{id}")
		@Produces(MediaType.APPLICATION_JSON)
		public Item remove(@PathParam("id") String id) {
			return new Item("deleted " + id, 0);
		}

		/**
		 * Answers 404 with a RestError JSON body; the client is expected to rethrow it as a
		 * CCRestException that carries that code and message.
		 */
		@GET
		@Path("missing")
		public Response missing() {
			return Response.status(404).type(MediaType.APPLICATION_JSON)
					.entity(new RestError(HttpStatus.NOT_FOUND, "itemMissing", "No such item", "Item is not stored", "", null)).build();
		}
	}

	private static HttpServer server;

	/**
	 * Port 0 lets the operating system pick a free port, so no fixed port has to be available; TLS
	 * is turned on exactly when a configurator is given.
	 */
	static HttpServer startServer(String scheme, SSLEngineConfigurator sslEngineConfigurator) {
		URI uri = URI.create(scheme + "://127.0.0.1:0/resources/");
		return GrizzlyHttpServerFactory.createHttpServer(uri, new CCRestResources().register(ItemResource.class), sslEngineConfigurator != null, sslEngineConfigurator);
	}

	/**
	 * Reads the port actually bound from the listener named "grizzly", because the URI asked for
	 * port 0.
	 */
	static String endpoint(HttpServer server, String scheme) {
		return scheme + "://127.0.0.1:" + server.getListener("grizzly").getPort() + "/resources";
	}

	@BeforeClass
	public static void start() throws Exception {
		server = startServer("http", null);
		// configure() without a name sets the default configuration; the default name itself is
		// reserved, as the last test checks.
		ClientConfigurator.configure().targetEndpoint(endpoint(server, "http")).readTimeout(10).noSSL().complete();
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	@Test
	public void buildsUrlFromPathsAndParameters() throws Exception {
		// A UTC calendar cleared first has zero milliseconds, so the expected text shows whole
		// seconds and ends in Z.
		Calendar since = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		since.clear();
		since.set(2020, Calendar.JANUARY, 2, 3, 4, 5);
		Requester.QueryParams echoRequest = Requester.request().path(Paths.ITEMS).subPath(Paths.ECHO).pathParam(7);
		// Starting a second request between building and sending the first must not change the
		// first; the expected URL shows no trace of it.
		Requester.request().path(Paths.MISSING);
		// The empty-string parameter is expected to be dropped from the query, leaving only since
		// and text.
		Item echo = echoRequest.queryParam(Params.SINCE, since.getTime()).queryParam(Params.TEXT, "red").queryParam(Params.EMPTY, "")
				.get(Requester.MEDIA_TYPE.JSON).getResponseObject(Item.class);
		assertEquals("/resources/items/echo/7?since=2020-01-02T03:04:05Z&text=red", echo.name);
	}

	@Test
	public void readsListsTextAndPrintsBodies() throws Exception {
		// Reads the same list as JSON and as XML to check both mappers.
		for (Requester.MEDIA_TYPE type : new Requester.MEDIA_TYPE[] {Requester.MEDIA_TYPE.JSON, Requester.MEDIA_TYPE.XML}) {
			List<Item> items = Requester.request().path(Paths.ITEMS).get(type).getResponseList(Item.class);
			assertEquals(2, items.size());
			assertEquals("b", items.get(1).name);
			assertEquals(2, items.get(1).count);
		}
		// An HTML body is read back as a plain String.
		assertEquals("<p>page</p>", Requester.request().path(Paths.ITEMS).subPath(Paths.PAGE).get(Requester.MEDIA_TYPE.TEXT_HTML).getResponseObject(String.class));

		// Redirects System.out to a buffer to capture what the print methods write, and restores
		// it in finally even if a call throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Requester.ResponseStep response = Requester.request().path(Paths.ITEMS).get(Requester.MEDIA_TYPE.JSON);
			response.printEverything();
			response.prettyPrint();
		} finally {
			System.setOut(out);
		}
		// printEverything is expected to print the compact JSON body, and prettyPrint the indented
		// form with spaces around the colon.
		assertTrue(printed.toString().contains("[{\"name\":\"a\",\"count\":1},{\"name\":\"b\",\"count\":2}]"));
		assertTrue(printed.toString().contains("\"name\" : \"b\""));
	}

	@Test
	public void serverSendsNoTracingHeaders() {
		// Uses a raw JAX-RS client, outside Requester, to inspect the response headers directly.
		Response response = ClientBuilder.newClient().target(endpoint(server, "http")).path("items").request().get();
		assertEquals(200, response.getStatus());
		// The test expects CCRestResources to leave Jersey tracing off, so this first tracing
		// header is absent.
		assertNull(response.getHeaderString("X-Jersey-Tracing-000"));
	}

	@Test
	public void sendsPostPutAndDelete() throws Exception {
		assertEquals(2, Requester.request().path(Paths.ITEMS).post(new Item("x", 1)).getResponseObject(Item.class).count);
		// The multipart post names both the type it sends and the type it expects back.
		FormDataMultiPart form = new FormDataMultiPart().field("name", "report");
		assertEquals("uploaded report", Requester.request().path(Paths.ITEMS).subPath(Paths.UPLOAD)
				.post(form, Requester.MEDIA_TYPE.MULTIPART_FORM_DATA, Requester.MEDIA_TYPE.JSON).getResponseObject(Item.class).name);
		assertEquals("touched", Requester.request().path(Paths.ITEMS).subPath(Paths.TOUCH).post().getResponseObject(Item.class).name);
		assertEquals("replaced x", Requester.request().path(Paths.ITEMS).put(new Item("x", 1)).getResponseObject(Item.class).name);
		// pathParam(7) appends a segment, giving DELETE /items/7.
		assertEquals("deleted 7", Requester.request().path(Paths.ITEMS).pathParam(7).delete().getResponseObject(Item.class).name);
	}

	@Test
	public void turnsServerErrorsIntoCCRestException() throws Exception {
		try {
			// Covers three failure routes: an error body from the server, an HTML answer read as
			// JSON, and a raw List class passed to getResponseObject.
			Requester.request().path(Paths.ITEMS).subPath(Paths.MISSING).get(Requester.MEDIA_TYPE.JSON).getResponseObject(Item.class);
			fail();
		} catch (CCRestException e) {
			assertEquals("itemMissing", e.getError().getCode());
			assertEquals("No such item", e.getMessage());
		}
		try {
			Requester.request().path(Paths.ITEMS).subPath(Paths.PAGE).get(Requester.MEDIA_TYPE.JSON).getResponseObject(Item.class);
			fail();
		} catch (CCRestException e) {
			// The unreadable HTML answer is reported with code "400" instead of a code sent by the
			// server.
			assertEquals("400", e.getError().getCode());
		}
		try {
			// Lists must go through getResponseList, so asking getResponseObject for List.class is
			// refused.
			Requester.request().path(Paths.ITEMS).get(Requester.MEDIA_TYPE.JSON).getResponseObject(List.class);
			fail();
		} catch (CCRestException e) {
			assertEquals("noListAllowed", e.getError().getCode());
		}
	}

	@Test
	public void refusesDefaultNameAndUnknownConfiguration() {
		try {
			// The default name is reserved for configure() without arguments.
			ClientConfigurator.configure(ClientConfigurator.DEFAULT_CONFIGURATION_NAME);
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("Cannot use this configuration name"));
		}
		try {
			// Only names registered by a completed configuration are accepted.
			Requester.request("unknown name");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().contains("'unknown name' does not exists"));
		}
	}
}
