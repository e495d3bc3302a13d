package com.valrinex.util.json;

/**
 * Unchecked error of a JSON document that can't be parsed or lacks a value of the asked type.
 */
public class JsonException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public JsonException(Throwable pCause) {
		super(pCause.getMessage(), pCause);
	}

}
