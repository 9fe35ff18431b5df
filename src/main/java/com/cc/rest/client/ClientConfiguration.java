/*
 * Pairs a target endpoint string with a JAX-RS Client in one mutable holder; both start null, and
 * the setters store whatever they are given without checks.
 */
package com.cc.rest.client;

import javax.ws.rs.client.Client;

public class ClientConfiguration {

	private String targetEndpoint;
	private Client configuredClient;

	public String getTargetEndpoint() {
		return targetEndpoint;
	}

	public void setTargetEndpoint(String targetEndpoint) {
		this.targetEndpoint = targetEndpoint;
	}

	public Client getConfiguredClient() {
		return configuredClient;
	}

	public void setConfiguredClient(Client configuredClient) {
		this.configuredClient = configuredClient;
	}
}
