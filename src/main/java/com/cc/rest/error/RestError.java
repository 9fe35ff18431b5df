/*
 * Error description carrying an HttpStatus, a code, a message, a developer message and extra info
 * text; its three IREST_ERROR getters feed CCRestException, and the tests send it as the JSON body
 * of a 404 response.
 */
package com.cc.rest.error;

import com.cc.rest.client.enumerators.IREST_ERROR;
import com.cc.rest.http.HttpStatus;

public class RestError implements IREST_ERROR {

	private HttpStatus status;
	private String code;
	private String message;
	private String developerMessage;
	private String moreInfoUrl;
	private Throwable throwable;

	/**
	 * Leaves every field null; because it is private, only code inside the class or reflection can
	 * call it.
	 */
	private RestError() {
	}

	public RestError(HttpStatus status, String code, String message, String developerMessage, String moreInfoUrl, Throwable throwable) {
		this.status = status;
		this.code = code;
		this.message = message;
		this.developerMessage = developerMessage;
		this.moreInfoUrl = moreInfoUrl;
		this.throwable = throwable;
	}

	public HttpStatus getStatus() {
		return status;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getDeveloperMessage() {
		return developerMessage;
	}

	public String getMoreInfoUrl() {
		return moreInfoUrl;
	}
}
