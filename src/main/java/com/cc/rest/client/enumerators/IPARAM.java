/*
 * Supplies a parameter name as a string; the test enums lowercase their constant names.
 */
package com.cc.rest.client.enumerators;

public interface IPARAM {
	String getStringValue();
}
