/*
 * Runs an HTTPS Grizzly server built from test.jks that demands a client certificate, then
 * registers named client configurations through ClientConfigurator's fluent chain and sends GET
 * /items through Requester under each name. Every configuration presents the "test" private key
 * from the same keystore, and the tests vary only the trust choice, the host name in the endpoint
 * or the logger. The server starts once for the class, and each test ends its chain with
 * complete() before requesting under that name.
 */
package com.cc.rest.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cc.rest.client.ClientConfigurator.STORE_TYPE;
import com.cc.rest.client.ClientConfigurator.SOCKET_PROTOCOL;
import com.cc.rest.client.ClientConfigurator.Truststore;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.ws.rs.ProcessingException;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.grizzly.ssl.SSLContextConfigurator;
import org.glassfish.grizzly.ssl.SSLEngineConfigurator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ClientConfiguratorTlsTest {

	private static final String KEYSTORE = "src/test/resources/test.jks";
	private static final String OTHER_KEYSTORE = "src/test/resources/other.jks";
	private static final String PASSWORD = "changeit";

	private static HttpServer server;

	@BeforeClass
	public static void start() {
		SSLContextConfigurator sslContext = new SSLContextConfigurator();
		sslContext.setKeyStoreFile(KEYSTORE);
		sslContext.setKeyStorePass(PASSWORD);
		sslContext.setTrustStoreFile(KEYSTORE);
		sslContext.setTrustStorePass(PASSWORD);
		// The flags select server mode and make client authentication both needed and wanted, so a
		// client that presents no key fails the handshake.
		server = RequesterTest.startServer("https", new SSLEngineConfigurator(sslContext, false, true, true));
	}

	@AfterClass
	public static void stop() {
		server.shutdownNow();
	}

	/**
	 * Replaces the numeric loopback host in the server URL with the given name, so each test
	 * chooses which host is checked against the server certificate.
	 */
	private static String endpoint(String host) {
		return RequesterTest.endpoint(server, "https").replace("127.0.0.1", host);
	}

	private Truststore configure(String name) throws Exception {
		return configure(name, "localhost");
	}

	/**
	 * Shared chain up to the trust step (endpoint, timeout, TLS, keystore and private key alias);
	 * callers add a trust option and complete().
	 */
	private Truststore configure(String name, String host) throws Exception {
		return ClientConfigurator.configure(name).targetEndpoint(endpoint(host)).readTimeout(10)
				.protocol(SOCKET_PROTOCOL.TLS).keystore(STORE_TYPE.JKS, KEYSTORE, PASSWORD).privateKey("test", PASSWORD);
	}

	private List<RequesterTest.Item> getList(String name) throws Exception {
		return Requester.request(name).path(RequesterTest.Paths.ITEMS).get(Requester.MEDIA_TYPE.JSON).getResponseList(RequesterTest.Item.class);
	}

	@Test
	public void getsListWithClientKeyAndEachTrustChoice() throws Exception {
		// Builds three independent configurations (the keystore reused as truststore, an explicit
		// truststore file, and trust in every certificate), and each must reach the server and get
		// its two items.
		configure("keystoreAsTruststore").useKeystoreAsTruststore().complete();
		configure("truststore").truststore(STORE_TYPE.JKS, KEYSTORE, PASSWORD).complete();
		configure("trustAll").trustAllCerts().complete();
		for (String name : new String[] {"keystoreAsTruststore", "truststore", "trustAll"}) {
			assertEquals(2, getList(name).size());
		}
	}

	@Test
	public void refusesServerMissingFromTruststoreOrNamedForAnotherHost() throws Exception {
		// other.jks is expected not to trust the server's certificate, so the failure must have an
		// SSLException as its cause.
		configure("otherTruststore").truststore(STORE_TYPE.JKS, OTHER_KEYSTORE, PASSWORD).complete();
		try {
			getList("otherTruststore");
			fail();
		} catch (ProcessingException e) {
			assertTrue(e.getCause() instanceof javax.net.ssl.SSLException);
		}
		// Keeps the numeric address as the host while trusting the right certificate, so only the
		// hostname check is left to reject the call.
		configure("otherHost", "127.0.0.1").truststore(STORE_TYPE.JKS, KEYSTORE, PASSWORD).complete();
		try {
			getList("otherHost");
			fail();
		} catch (ProcessingException e) {
			assertTrue(e.getMessage().contains("hostname"));
		}
	}

	@Test
	public void customLoggerReceivesRequestLog() throws Exception {
		final List<String> messages = new ArrayList<String>();
		Logger custom = Logger.getLogger("customRequestLogger");
		// Collects messages in memory, so flush and close have nothing to do.
		custom.addHandler(new Handler() {
			@Override
			public void publish(LogRecord record) {
				messages.add(record.getMessage());
			}

			@Override
			public void flush() {
			}

			@Override
			public void close() {
			}
		});
		configure("logged").useKeystoreAsTruststore().registerLogger(custom).complete();
		getList("logged");
		// The client is expected to log "> " followed by the method and the full URL with the
		// localhost name.
		String requestLine = "> GET " + endpoint("localhost") + "/items";
		assertTrue(messages.toString(), messages.toString().contains(requestLine));
	}
}
