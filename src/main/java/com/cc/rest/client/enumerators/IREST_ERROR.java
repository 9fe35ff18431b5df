/*
 * Exposes an error as three strings: a code, a message and a developer message.
 */
package com.cc.rest.client.enumerators;

public interface IREST_ERROR {
	String getCode();
	String getMessage();
	String getDeveloperMessage();
}
