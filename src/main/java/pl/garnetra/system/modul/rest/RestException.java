/*
 * Exception carrying an HTTP status and JSON body; the String constructor stores the message under
 * "error".
 */
package pl.garnetra.system.modul.rest;

import org.json.simple.JSONObject;

@SuppressWarnings("serial")
public class RestException extends Exception {
	public final int code;
	public final JSONObject object;
	public RestException(int code, JSONObject object) {
		this.code= code;
		this.object = object;
	}
	public RestException(int code, String error) {
		this(code, new JSONObject());
		object.put("error", error);
	}
}
