/*
 * Converts any object to an org.json JSONObject by serializing it with Gson and parsing that text
 * again.
 */
@file:JvmName("JSONUtils")

package com.belvovio.ddna.controller.networking

import com.google.gson.GsonBuilder

import org.json.JSONException
import org.json.JSONObject

@Throws(JSONException::class)
fun Any.toJSONObject(): JSONObject {
    var json = GsonBuilder().create().toJson(this)
    return JSONObject(json)
}
