/*
 * Builds credential-bearing JSON requests for a remote signing service and sends them through
 * JSONParser. Each call creates an EnvironmentSelector from the env string, which supplies both
 * the username and the endpoint URL, then builds a CustomHttpClient from the context and posts the
 * body. The JSON* methods return the raw reply object and rethrow body-building failures as
 * CLOUD_JSON_REQUEST_ERROR. getTokenInfo and generateOtp send typed request models and map the
 * reply into a model with Gson. No state is kept between calls; the static fields hold JSON key
 * names and mechanism names.
 */
package com.belvovio.ddna.controller.utils;

import android.content.Context;

import com.belvovio.ddna.controller.exception.ErrorMessageManager;
import com.belvovio.ddna.controller.exception.InvalidCredentialsException;
import com.belvovio.ddna.controller.networking.CustomHttpClient;
import com.belvovio.ddna.controller.networking.EnvironmentSelector;
import com.belvovio.ddna.controller.networking.JSONUtils;
import com.belvovio.ddna.controller.networking.models.GenerateOtpModel;
import com.belvovio.ddna.controller.networking.models.TokenInfoModel;
import com.belvovio.ddna.controller.networking.requests.GenerateOtpRequest;
import com.belvovio.ddna.controller.networking.requests.TokenInfoRequest;
import com.belvovio.ddna.controller.networking.responses.GenerateOtpResponse;
import com.belvovio.ddna.controller.networking.responses.TokenInfoResponse;
import com.belvovio.ddna.core.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class SignCloudServerUtils {

	//Json labels
	private static String USERNAME = "username";
	private static String PASSWORD = "password";
	private static String NEWPIN = "newpin";
	private static String PIN = "pin";
	private static String PUK = "puk";
	private static String IDENTIFIER = "identifier";
	private static String PLAINTEXT = "plaintext";
	private static String MECHANISM = "mechanism";
	private static String TYPE = "type";
	private static String OTP = "otp";

	//Replies
	public static String RES_JSON = "result";

	public static String ERR_JSON = "error";
	private static String CIPHERTEXT = "ciphertext";

	//Mechanisms
	public static String RSARAW="RSARAW";
	/**
	 * Mechanism names are sent verbatim as the mechanism field; RSARAW is the one the shorter
	 * JSONSignRSA overload uses.
	 */
	public static String RSASHA256="RSASHA256";

	/**
	 * Posts username, password and pin to the selector's verify-PIN endpoint and returns the
	 * parsed reply. A JSONException raised while building the body becomes
	 * CLOUD_JSON_REQUEST_ERROR. Server and network errors arrive from makeHttpRequest as
	 * JSONParserException and pass through with their own codes.
	 */
	public static JSONObject JSONVerifyPIN(Context ctx, String env, String password, String pin) throws JSONParser.JSONParserException, InvalidCredentialsException {

		JSONObject json = null;

		try{
			EnvironmentSelector envSel = new EnvironmentSelector(env);

			json = new JSONObject();
			// The username comes from the environment selector, not from the caller; only the
			// password is supplied per call.
			json.put(USERNAME, envSel.getUsername());
			json.put(PASSWORD, password);
			json.put(PIN, pin);

			// A new HTTP client and parser are built on every call, configured from the context
			// and the selector.
			JSONParser j = new JSONParser(CustomHttpClient.build(ctx, envSel));
			String url = envSel.get(envSel.getVerifyPIN());
			json = j.makeHttpRequest(url, "POST", json);

			if(json!=null) { Logger.error("JSONVerifyPIN", json.toString()); }

		}catch(JSONException jsonException){
			jsonException.printStackTrace();
			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);
		} catch (InvalidCredentialsException e) {
			e.printStackTrace();
			// The caught exception is replaced by a new one with INVALID_CREDENTIALS.
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
		}

		return json;
	}

	
	/**
	 * Same flow as JSONVerifyPIN, with newpin sent next to the current pin and the change-PIN
	 * endpoint as target.
	 */
	public static JSONObject JSONChangePIN(Context ctx, String env, String password, String pin, String newpin) throws JSONParser.JSONParserException, InvalidCredentialsException  {

		JSONObject json = null;

		try{
			EnvironmentSelector envSel = new EnvironmentSelector(env);

			json = new JSONObject();
			json.put(USERNAME, envSel.getUsername());
			json.put(PASSWORD, password);
			json.put(NEWPIN, newpin);
			json.put(PIN, pin);

			JSONParser j = new JSONParser(CustomHttpClient.build(ctx, envSel));
			String url = envSel.get(envSel.getChangePIN());
			json = j.makeHttpRequest(url, "POST", json);

			if(json!=null) { Logger.error("JSONChangePIN", json.toString()); }

		}catch(JSONException jsonException){
			jsonException.printStackTrace();
			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);
		} catch (InvalidCredentialsException e) {
			e.printStackTrace();
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
		}

		return json;
	}

	/**
	 * Unblocks with the puk instead of the current pin, sets newpin, and posts to the unlock-PIN
	 * endpoint.
	 */
	public static JSONObject JSONUnlockPIN(Context ctx, String env, String password,String puk, String newpin) throws JSONParser.JSONParserException, InvalidCredentialsException {

		JSONObject json = null;

		try{

			EnvironmentSelector envSel = new EnvironmentSelector(env);

			json = new JSONObject();
			json.put(USERNAME, envSel.getUsername());
			json.put(PASSWORD, password);
			json.put(NEWPIN, newpin);
			json.put(PUK, puk);

			JSONParser j = new JSONParser(CustomHttpClient.build(ctx,envSel));
			String url = envSel.get(envSel.getUnlockPIN());
			json = j.makeHttpRequest(url, "POST", json);

			if(json!=null) { Logger.error("JSONUnlockPIN", json.toString()); }

		}catch(JSONException JsonException) {

			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);

		} catch (InvalidCredentialsException e) {
			e.printStackTrace();
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
		}

		return json;
	}

	/**
	 * Asks the server to sign plaintext with the key named by device_key_id, using the given
	 * mechanism and authorised by the pin. The otp field is written only when otp is not null, so
	 * the body has six or seven keys.
	 */
	public static JSONObject JSONSignRSA(Context ctx, String env, String password,String pin, String device_key_id, String plaintext, String mechanism,String otp) throws JSONParser.JSONParserException, InvalidCredentialsException {

		JSONObject json = null;

		try{

			EnvironmentSelector envSel = new EnvironmentSelector(env);

			json = new JSONObject();
			json.put(USERNAME, envSel.getUsername());
			json.put(PASSWORD, password);
			json.put(PIN, pin);
			json.put(IDENTIFIER, device_key_id);
			json.put(PLAINTEXT, plaintext);
			json.put(MECHANISM, mechanism);
			if(otp!=null){
				json.put(OTP, otp);
			}

			JSONParser j = new JSONParser(CustomHttpClient.build(ctx,envSel));
			String url = envSel.get(envSel.getSignRSA());
			json = j.makeHttpRequest(url, "POST", json);

			if(json!=null) { Logger.error("JSONSignRSA", json.toString()); }

		}catch(JSONException JsonException){
			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);
		} catch (InvalidCredentialsException e) {
			e.printStackTrace();
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
		}

		return json;
	}

	/**
	 * Shorter form that sets the mechanism to RSARAW and otherwise passes every argument on
	 * unchanged.
	 */
	public static JSONObject JSONSignRSA(Context ctx, String env, String password,String pin, String device_key_id, String plaintext,String otp) throws JSONParser.JSONParserException, InvalidCredentialsException {

		return JSONSignRSA(ctx,env,password,pin,device_key_id,plaintext,RSARAW,otp);

	}

	/**
	 * Looks up objects of the given type. The identifier is taken as an Object, so any value
	 * JSONObject accepts is sent as is.
	 */
	public static JSONObject JSONGetObjectsRSA(Context ctx, String env,String password,String type, Object identifier) throws JSONParser.JSONParserException, InvalidCredentialsException {

		JSONObject json = null;

		try{

			EnvironmentSelector envSel = new EnvironmentSelector(env);

			json = new JSONObject();
			json.put(USERNAME, envSel.getUsername());
			json.put(PASSWORD, password);
			json.put(TYPE, type);
			// With org.json, putting a null value removes the key, so a null identifier is left
			// out of the body.
			json.put(IDENTIFIER, identifier);
			Logger.debug("Username: " + envSel.getUsername());
			Logger.debug("Type: " + type);
			Logger.debug("Identifier: " + identifier);

			JSONParser j = new JSONParser(CustomHttpClient.build(ctx,envSel));
			Logger.debug("@@@ calling endpoint: "+envSel.get(envSel.getGetObjectsRSA()));
			json = j.makeHttpRequest(envSel.get(envSel.getGetObjectsRSA()), "POST", json);

			if(json!=null) { Logger.error("JSONGetObjectsRSA", json.toString()); }

		}catch(JSONException JSONEx) {
			JSONEx.printStackTrace();
			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);
		} catch (InvalidCredentialsException e) {
			e.printStackTrace();
			throw new InvalidCredentialsException(InvalidCredentialsException.ERROR.INVALID_CREDENTIALS);
		}

		return json;
	}

	/**
	 * Unlike the JSON* methods, this returns a mapped model and declares only JSONParserException.
	 * The catch-all below turns every failure, including credential, network and server errors,
	 * into CLOUD_JSON_REQUEST_ERROR.
	 */
	public static TokenInfoModel getTokenInfo(Context ctx, String env,String password, String type, Object identifier) throws JSONParser.JSONParserException {
		EnvironmentSelector envSel = new EnvironmentSelector(env);
		JSONParser requestParser = new JSONParser(CustomHttpClient.build(ctx,envSel));
		JSONObject object = null;
		try {

			// The selector's username goes first, and the type parameter is passed as the last
			// argument.
			TokenInfoRequest requestBody = new TokenInfoRequest(envSel.getUsername(),password, identifier, type);

			// JSONUtils converts the typed request model to a JSONObject before it is sent.
			object = requestParser.makeHttpRequest(envSel.get(envSel.getGetTokenInfo()), "POST", JSONUtils.toJSONObject(requestBody));

			Gson gson = new GsonBuilder().create();
			TokenInfoResponse generalResponse = gson.fromJson(object.toString(), TokenInfoResponse.class);

			// A reply that carries an error code yields null rather than an exception, so callers
			// must handle a null model.
			if(generalResponse.getErrorCode() == null){
				return generalResponse.getResult();
			} else {
				return null;
			}


		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);
		}

	}

	/**
	 * Same pattern as getTokenInfo for the OTP endpoint: only username and password are sent. It
	 * returns the result model, or null when the reply has an error code, and turns every thrown
	 * failure into CLOUD_JSON_REQUEST_ERROR.
	 */
	public static GenerateOtpModel generateOtp(Context ctx, String env,String password) throws JSONParser.JSONParserException {
		EnvironmentSelector envSel = new EnvironmentSelector(env);
		JSONParser requestParser = new JSONParser(CustomHttpClient.build(ctx,envSel));
		JSONObject object = null;
		try {

			GenerateOtpRequest requestBody = new GenerateOtpRequest(envSel.getUsername(), password);

			object = requestParser.makeHttpRequest(envSel.get(envSel.getGenerateOtp()), "POST", JSONUtils.toJSONObject(requestBody));

			Gson gson = new GsonBuilder().create();
			GenerateOtpResponse generalResponse = gson.fromJson(object.toString(), GenerateOtpResponse.class);

			if(generalResponse.getErrorCode() == null){
				return generalResponse.getResult();
			} else {
				return null;
			}


		} catch (Exception e) {
			e.printStackTrace();
			throw new JSONParser.JSONParserException(ErrorMessageManager.CLOUD_JSON_REQUEST_ERROR);
		}

	}


	}
