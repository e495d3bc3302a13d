/*
 * Wraps an org.json JSONObject so callers see only JsonObject and the unchecked JsonException. The
 * parsing constructor and each getter catch org.json's JSONException and rethrow it wrapped,
 * keeping its message and cause.
 */
package com.valrinex.util.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object; parsing and writing are handed on to org.json.
 */
public class JsonObject {

	private final JSONObject mObject;

	public JsonObject() {
		mObject = new JSONObject();
	}

	public JsonObject(String pJson) {
		try {
			mObject = new JSONObject(pJson);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	private JsonObject(JSONObject pObject) {
		mObject = pObject;
	}

	public JsonObject put(String pKey, Object pValue) {
		mObject.put(pKey, pValue);
		return this;
	}

	public boolean has(String pKey) {
		return mObject.has(pKey);
	}

	/**
	 * Returns the value, a nested object as a JsonObject.
	 */
	public Object get(String pKey) {
		try {
			Object value = mObject.get(pKey);
			// A nested object comes back wrapped through the private constructor around the same
			// JSONObject, so a put on the result also changes this object.
			return value instanceof JSONObject ? new JsonObject((JSONObject) value) : value;
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public String getString(String pKey) {
		try {
			return mObject.getString(pKey);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	public int getInt(String pKey) {
		try {
			return mObject.getInt(pKey);
		} catch (JSONException e) {
			throw new JsonException(e);
		}
	}

	@Override
	public String toString() {
		return mObject.toString();
	}

}
