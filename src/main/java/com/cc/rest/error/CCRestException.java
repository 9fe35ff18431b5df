/*
 * Checked exception that wraps an IREST_ERROR: the error's message becomes the exception message,
 * and getError returns the whole error, including its code.
 */
package com.cc.rest.error;

import com.cc.rest.client.enumerators.IREST_ERROR;

public class CCRestException extends Exception {

	private static final long serialVersionUID = 1L;

	private final IREST_ERROR error;

	public CCRestException(IREST_ERROR error) {
		super(error.getMessage());
		this.error = error;
	}

	public IREST_ERROR getError() {
		return error;
	}
}
