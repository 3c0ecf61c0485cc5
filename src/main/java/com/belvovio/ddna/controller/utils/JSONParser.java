/*
 * Sends a JSON body by POST or PUT through a supplied OkHttp client and turns the reply into a
 * JSONObject or a JSONParserException carrying a numeric code. makeHttpRequest chooses the helper
 * from the method string and turns I/O failures into a network error code. Any reply that is not a
 * success goes to JSONParserException.build, which reads the server's error object from the body.
 * When that yields nothing, the code falls back to the HTTP status minus 0x50000000.
 */
package com.belvovio.ddna.controller.utils;

import com.belvovio.ddna.CrashHandler;
import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.networking.responses.GenericResponse;
import com.belvovio.ddna.core.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser{

	private static String LOG_TAG = "JSONParser";
	private OkHttpClient httpClient;

	/**
	 * Checked exception carrying one long code, taken from the server's error body, from the HTTP
	 * status, or from an ErrorMessageManager constant.
	 */
	public static class JSONParserException extends Exception {
		private long httpStatusCode;
		
		/**
		 * Returns null instead of throwing when the text is not a JSON object, so the caller can
		 * fall back to a status-based code; a valid object goes on to the JSONObject overload.
		 */
		public static JSONParserException build(String result_) throws JSONParserException {
			try {
				JSONObject result = new JSONObject(result_);
				return build(result);
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * Maps the body onto GenericResponse and returns null when it has no error part. Any
		 * failure while mapping or reading the codes, such as a missing errorCode or code, is
		 * thrown as CLOUD_JSON_RESPONSE_ERROR rather than returned.
		 */
		public static JSONParserException build(JSONObject result) throws JSONParserException {
			try {
				Gson gson = new GsonBuilder().create();
				GenericResponse response = gson.fromJson(result.toString(), GenericResponse.class);
				if (response.getError() != null) {
					// The result is errorCode - 0x50000000 + code; for errorCode 0x50000001 and
					// code 3 it is 4.
					return new JSONParserException(response.getError().getErrorCode().intValue() - 0x50000000 + response.getError().getCode().intValue());
				}

			} catch (Exception e) {
				throw new JSONParserException(ErrorMessageManager.CLOUD_JSON_RESPONSE_ERROR);
			}

			return null;
		}

		public JSONParserException(long code){
			httpStatusCode = code;
		}

		public long getCode(){
			return httpStatusCode;
		}
	}

	public JSONParser(OkHttpClient httpClient){
		this.httpClient = httpClient;
	}

	/**
	 * Only the exact strings POST and PUT send a request; any other method returns null without
	 * contacting the server. Server and parse errors from the helpers pass through unchanged.
	 */
	public JSONObject makeHttpRequest(String url,String method,JSONObject params) throws JSONParserException,InvalidCredentialsException {

		Logger.debug("##### HttpRequest [" + method + "] url: " + url);

		JSONObject result = null;
		try{
			if(method.equals("POST")){
				result = makePostRequest(url,params);
			}else if(method.equals("PUT")){
				result = makePutRequest(url,params);
			}

		} catch (IOException e) {
			Logger.error(LOG_TAG,e.getMessage());
			// The I/O message is only logged, so callers see just the ERROR_NETWORK code.
			throw new JSONParserException(ErrorMessageManager.ERROR_NETWORK);

		} catch (InvalidCredentialsException e){
			e.printStackTrace();
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);

		}
		return result;
	}

	private JSONObject makePostRequest(String url, JSONObject json) throws JSONParserException, IOException, InvalidCredentialsException {

		MediaType JSON = MediaType.parse("application/json");
		RequestBody body = RequestBody.create(JSON, json.toString());
		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept","application/json")
				.post(body)
				.build();
		Response response = httpClient.newCall(request).execute();
		int code = response.code();
		// Only 200 counts as success here; every other status, 204 included, goes to the error
		// branch.
		if(code == 200){
			try {
				return new JSONObject(response.body().string());
			} catch (JSONException e) {
				CrashHandler.logException(e);
				throw new JSONParserException(ErrorMessageManager.CLOUD_JSON_RESPONSE_ERROR);
			}
		}else{
			JSONParserException exc = JSONParserException.build(response.body().string());
			if(exc == null){
				// Used when build returned null, that is when the body is not JSON or has no error
				// part; a 500 status gives 500 - 0x50000000.
				exc = new JSONParserException(code - 0x50000000);
			}

			throw exc;
		}
	}

	private JSONObject makePutRequest(String url, JSONObject json) throws JSONParserException, IOException {
		Logger.debug("**** start put request");

		MediaType JSON = MediaType.parse("application/json");
		RequestBody body = RequestBody.create(JSON, json.toString());
		Request request = new Request.Builder()
				.url(url)
				.addHeader("Accept","application/json")
				.put(body)
				.build();

		Response response = httpClient.newCall(request).execute();
		int code = response.code();
		if(code == 200){
			try {
				return new JSONObject(response.body().string());
			} catch (JSONException e) {
				CrashHandler.logException(e);
				throw new JSONParserException(ErrorMessageManager.CLOUD_JSON_RESPONSE_ERROR);
			}
		}else if (code==204){
			return  new JSONObject();
		}else{
			JSONParserException exc = JSONParserException.build(response.body().string());
			if(exc == null){
				exc = new JSONParserException(code - 0x50000000);
			}

			throw exc;
		}
	}


}
