/*
 * Reads the bundled default_sites.txt asset through the application context into one string.
 * Literal backslash-n sequences in that text become real newlines. When the text parses as a JSON
 * object with a countries key, only that array's JSON text is returned.
 */
package com.belvovio.ddna.controller.utils

import com.belvovio.ddna.Bit4Application

import java.io.BufferedReader
import java.io.InputStreamReader

import org.json.JSONObject

class AssetsUtils {

    companion object {

        @JvmStatic
        fun readDefaultSitesJsonFromAssets(): String {
            // Stays empty if the asset cannot be opened or read. If only the JSON parse fails, the
            // unescaped text is returned as it is.
            var jsonString = ""
            val stringBuilder = StringBuilder()
            try {
                val bufferedReader =
                    BufferedReader(
                        InputStreamReader(
                            Bit4Application.getAppContext().assets
                                .open("default_sites.txt")
                        )
                    )

                var line: String?
                while (bufferedReader.readLine().also { line = it } != null) {
                    stringBuilder.append(line).append("\n")
                }
                bufferedReader.close()
                //Unescape newlines in json string
                jsonString = stringBuilder.toString().replace("\\n", "\n")

                //extract countries array if necessary
                val json = JSONObject(jsonString)
                // Without a countries key, the whole unescaped text is returned.
                if (json.has("countries")) {
                    jsonString = json.getJSONArray("countries").toString()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return jsonString
        }

    }


}
