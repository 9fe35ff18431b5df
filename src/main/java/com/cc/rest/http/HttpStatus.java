/*
 * Lists only 4xx and 5xx HTTP status codes; Jackson writes each constant as its bare number
 * through value() and reads a number back through valueOf(int).
 */
package com.cc.rest.http;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

public enum HttpStatus {
	BAD_REQUEST(400),
	UNAUTHORIZED(401),
	PAYMENT_REQUIRED(402),
	FORBIDDEN(403),
	NOT_FOUND(404),
	METHOD_NOT_ALLOWED(405),
	NOT_ACCEPTABLE(406),
	PROXY_AUTHENTICATION_REQUIRED(407),
	REQUEST_TIMEOUT(408),
	CONFLICT(409),
	GONE(410),
	LENGTH_REQUIRED(411),
	PRECONDITION_FAILED(412),
	PAYLOAD_TOO_LARGE(413),
	URI_TOO_LONG(414),
	UNSUPPORTED_MEDIA_TYPE(415),
	REQUESTED_RANGE_NOT_SATISFIABLE(416),
	EXPECTATION_FAILED(417),
	UPGRADE_REQUIRED(426),
	INTERNAL_SERVER_ERROR(500),
	NOT_IMPLEMENTED(501),
	BAD_GATEWAY(502),
	SERVICE_UNAVAILABLE(503),
	GATEWAY_TIMEOUT(504),
	HTTP_VERSION_NOT_SUPPORTED(505);

	private final int value;

	private HttpStatus(int value) {
		this.value = value;
	}

	/**
	 * Gives the serialized form, so NOT_FOUND is written as 404 rather than as the constant name.
	 */
	@JsonValue
	public int value() {
		return value;
	}

	/**
	 * Scans the constants one by one; a code with no constant, such as 200 or 418, throws
	 * IllegalArgumentException instead of returning null. This overloads the enum's built-in
	 * valueOf(String) by parameter type.
	 */
	@JsonCreator
	public static HttpStatus valueOf(int statusCode) {
		for (HttpStatus status : values()) {
			if (status.value == statusCode) {
				return status;
			}
		}
		throw new IllegalArgumentException("No HTTP status with code " + statusCode);
	}
}
