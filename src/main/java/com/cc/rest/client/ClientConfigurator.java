/*
 * Builds named JAX-RS clients through a chain of step interfaces and keeps each one in a shared
 * static map keyed by name, which Requester reads later. Each configure call creates a
 * Configurator that puts its ClientConfiguration into the map at once, before any step runs. The
 * step interfaces fix the call order: endpoint, read timeout, then either noSSL or protocol, key
 * store, private key alias, a trust choice, an optional logger, and finally complete. complete
 * builds the SSL client when SSL was chosen, then registers the multipart, JSON and XML providers,
 * logging and the read timeout on whichever client the configuration holds.
 */
package com.cc.rest.client;

import com.fasterxml.jackson.jaxrs.xml.JacksonJaxbXMLProvider;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.client.ClientProperties;
import org.glassfish.jersey.filter.LoggingFilter;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.logging.LoggingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

public class ClientConfigurator {
	
	public final static String DEFAULT_CONFIGURATION_NAME = "defaultConfiguration";
	public enum SOCKET_PROTOCOL{SSL, TLS, TLSv1}
	public enum STORE_TYPE{JKS, PKCS12}
	
	/**
	 * Shared by all configurators and created by the first Configurator constructor, so it stays
	 * null until configure has been called once. Reusing a name replaces the earlier entry.
	 */
	public static Map<String, ClientConfiguration> clientConfigurations; // a map with all client configurations
	
	
	/**
	 * Uses the reserved default name, so a second call replaces the previous default configuration
	 * in the map.
	 */
	public static TargetEndpoint configure() {
		return new Configurator(DEFAULT_CONFIGURATION_NAME);
	}
	
	/**
	 * configurationName must not be null because equals is called on it. The reserved default name
	 * is refused here, so only configure() can register under it.
	 */
	public static TargetEndpoint configure(String configurationName) {
		if (configurationName.equals(DEFAULT_CONFIGURATION_NAME)) {
			throw new RuntimeException("Cannot use this configuration name! Custom configuration name can not be the same as default configuration name!");
		}
		return new Configurator(configurationName);
	}
	

	
	/************* ALL INTERFACES ************/
	
	public interface TargetEndpoint{
		ReadTimeout targetEndpoint(String targetEndpoint);
	}
	public interface ReadTimeout{
		Ssl readTimeout(int seconds);
	}
	public interface Ssl{
		Complete noSSL();
		Keystore protocol(SOCKET_PROTOCOL protocol) throws NoSuchAlgorithmException;
	}
	public interface Keystore{
		PrivateKey keystore(STORE_TYPE storeType, String filePath, String keypassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException;
	}
	public interface PrivateKey{
		Truststore privateKey(String privateKeyAlias, String privateKeyPass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException;
	}
	
	public interface Truststore{
		RegLogger useKeystoreAsTruststore();
		RegLogger trustAllCerts();
		RegLogger truststore(STORE_TYPE storeType, String filePath, String keypassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException ;
	}
	

	
	public interface RegLogger extends Complete {
		Complete registerLogger(Logger customLogger);
	}
		

	
	public interface Complete{
		void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException;
	}

	
	
	
	
	
	/**
	 * One mutable object implements every step. Each step stores its input in these fields and
	 * returns this typed as the next step's interface, so the compile-time types enforce the call
	 * order while the state stays here.
	 */
	public static class Configurator implements TargetEndpoint, ReadTimeout, Ssl, Keystore, PrivateKey, Truststore, RegLogger, Complete {

		private KeyManagerFactory keyManagerFactory;
		private TrustManagerFactory trustManagerFactory;
		
		private KeyStore keyStore; // keystore with selected keys
		private String keyStorePass; // password with which we access the given key store 
		/**
		 * Filled by privateKey so that the key manager offers only the chosen alias's key, not
		 * every key in keyStore.
		 */
		private KeyStore keyStoreForSSL; // key store with one selected private key that we will send
		private KeyStore trustStore; // trust store for server certificates; when null all certificates are trusted
		
		private SSLContext sslContext;
		private int readTimeout;
		
		/**
		 * The same instance is placed in the static map by the constructor, so every later setter
		 * on it is visible through the map.
		 */
		private ClientConfiguration currentClientConfiguration = new ClientConfiguration();
		private Logger customLogger;
		
		private boolean withSsl;
		
		
		
		/**
		 * The configuration is registered before any step runs, so a lookup by name can find an
		 * entry whose client is still null until noSSL or complete sets it.
		 */
		public Configurator(String configurationName) {
			if (clientConfigurations == null) {
				clientConfigurations = new HashMap<String, ClientConfiguration>();
			}
			clientConfigurations.put(configurationName, currentClientConfiguration);
 		}
		
		
		@Override
		public ReadTimeout targetEndpoint(String targetEndpoint) {
			currentClientConfiguration.setTargetEndpoint(targetEndpoint);
			return this;
		}

		@Override
		public Ssl readTimeout(int seconds) {
			this.readTimeout = seconds;
			return this;
		}

		@Override
		public Complete noSSL() {
			// On the non-SSL path the client is created here, and complete only adds providers and
			// properties to it.
			currentClientConfiguration.setConfiguredClient(ClientBuilder.newClient());
			withSsl = false;
			return this;
		}

		@Override
		public void complete() throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
			
			// protocol sets withSsl and noSSL clears it. When it is false, the client created in
			// noSSL is the one decorated below.
			if (withSsl) {
				keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				// privateKey stored the entry under keyStorePass, so the same password unlocks it
				// here.
				keyManagerFactory.init(keyStoreForSSL, keyStorePass.toCharArray());
				
				// trustStore stays null when trustAllCerts was chosen. In that case no factory is
				// built and the fallback manager below is passed instead.
				if (trustStore != null) {
					trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
					trustManagerFactory.init(trustStore);
				}
				
				// Its check methods have empty bodies, and it is used only when trustStore is
				// null.
				TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
					public java.security.cert.X509Certificate[] getAcceptedIssuers() {
						return null;
					}

					public void checkClientTrusted(
							java.security.cert.X509Certificate[] certs,
							String authType) {
					}

					public void checkServerTrusted(
							java.security.cert.X509Certificate[] certs,
							String authType) {
					}
				} };
				
				// sslContext comes from protocol, so the protocol step must have run first.
				sslContext.init(
						keyManagerFactory.getKeyManagers(),
						trustManagerFactory!=null ? trustManagerFactory.getTrustManagers() : trustAllCerts,
						new SecureRandom());
				
				currentClientConfiguration.setConfiguredClient(ClientBuilder.newBuilder().sslContext(sslContext).hostnameVerifier(new HostnameVerifier() {
					
					@Override
					public boolean verify(String hostname, SSLSession session) {
						// The field is read each time verify is called and returns true only when
						// no trust manager factory was built.
						return trustManagerFactory == null;
					}
				}).build());
				
			}
			// Runs on both paths, so getConfiguredClient must already be set, either by noSSL or
			// by the SSL branch above.
			currentClientConfiguration.getConfiguredClient().register(MultiPartFeature.class);
			currentClientConfiguration.getConfiguredClient().register(JacksonFeature.class);
			currentClientConfiguration.getConfiguredClient().register(JacksonJaxbXMLProvider.class);
			
			Logger log = Logger.getLogger(ClientConfigurator.class.getName());
			currentClientConfiguration.getConfiguredClient().register(new LoggingFilter(log, true));
			// Registered in addition to the LoggingFilter above, so with a custom logger, traffic
			// is logged through both.
			if (customLogger != null) {
				currentClientConfiguration.getConfiguredClient().register(new LoggingFeature(customLogger, Level.INFO, LoggingFeature.Verbosity.PAYLOAD_ANY, null));
			}
			
			
			// The timeout is stored in seconds and passed on in milliseconds, for example 30
			// becomes 30000.
			currentClientConfiguration.getConfiguredClient().property(ClientProperties.READ_TIMEOUT, readTimeout * 1000);
		}


		@Override
		public RegLogger useKeystoreAsTruststore() {
			// Both fields now refer to the same KeyStore object, so the certificates in the key
			// store file are the ones trusted.
			trustStore = keyStore;
			return this;
		}
		
		
		@Override
		public RegLogger trustAllCerts() {
			// Leaves trustStore null, which makes complete use the fallback trust manager and
			// makes the host name check return true.
			return this;
		}


		@Override
		public Keystore protocol(SOCKET_PROTOCOL socketProtocol) throws NoSuchAlgorithmException {
			// The enum constant's name is used as the algorithm string, for example TLSv1.
			sslContext = SSLContext.getInstance(socketProtocol.name());
			withSsl = true;
			return this;
		}


		@Override
		public RegLogger truststore(STORE_TYPE storeType, String filePath, String keypassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			trustStore = KeyStore.getInstance(storeType.name());
			try (FileInputStream truststoreFile = new FileInputStream(filePath)) {
				trustStore.load(truststoreFile, keypassword.toCharArray());
			}
			return this;
		}


		@Override
		public PrivateKey keystore(STORE_TYPE storeType, String filePath, String keypassword) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
			keyStore = KeyStore.getInstance(storeType.name());
			try (FileInputStream keystoreFile = new FileInputStream(filePath)) {
				keyStore.load(keystoreFile, keypassword.toCharArray());
			}
			// Kept because privateKey and complete reuse it as the password of the single-key
			// store.
			this.keyStorePass = keypassword;
			return this;
		}


		@Override
		public Truststore privateKey(String privateKeyAlias, String privateKeyPass) throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableKeyException {
			// load with a null stream initialises an empty in-memory JKS store without reading a
			// file.
			this.keyStoreForSSL = KeyStore.getInstance(STORE_TYPE.JKS.name());
			this.keyStoreForSSL.load(null, keyStorePass.toCharArray());
			// The key is read with its own password and written back under keyStorePass, together
			// with its certificate chain from the same alias.
			keyStoreForSSL.setKeyEntry(privateKeyAlias, keyStore.getKey(privateKeyAlias, privateKeyPass.toCharArray()), keyStorePass.toCharArray(), keyStore.getCertificateChain(privateKeyAlias));
			return this;
		}


		@Override
		public Complete registerLogger(Logger customLogger) {
			this.customLogger = customLogger;
			return this;
		}
	
	}

	
	

}
