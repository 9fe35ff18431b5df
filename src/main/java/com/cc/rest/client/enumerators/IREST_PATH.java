/*
 * Supplies one path segment as a string, used to build request URLs.
 */
package com.cc.rest.client.enumerators;

public interface IREST_PATH {
	String getPath();
}
