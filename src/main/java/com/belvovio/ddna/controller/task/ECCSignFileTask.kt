/*
 * Signs one file through the remote ECC signing service for a remote profile and saves the signed
 * output through FileUtils. The server URL is chosen from the environment that the selector
 * derives from the profile name. The request goes through a chain of API service, helper,
 * repository and use case, built fresh on each run. On success the result holds the saved file's
 * path; otherwise it holds an exception carrying a general or unknown error string.
 */
package com.belvovio.ddna.controller.task

import android.app.Activity

import com.belvovio.ddna.R
import com.belvovio.ddna.controller.networking.CustomHttpClient
import com.belvovio.ddna.controller.networking.EnvironmentSelector
import com.belvovio.ddna.controller.networking.api.ECCSignApiHelper
import com.belvovio.ddna.controller.networking.repository.ECCSignRepository
import com.belvovio.ddna.controller.networking.repository.ECCSignRepositoryImpl
import com.belvovio.ddna.controller.networking.requests.ECCSignBodyRequest
import com.belvovio.ddna.controller.usecase.ECCSignUseCase
import com.belvovio.ddna.controller.utils.FileUtils
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.model.RemoteProfile

import java.io.File

class ECCSignFileTask(context: Activity, description: String) :
    CryptokiAsyncTask<Any, Any>(context, description) {
    override fun doInBackground(vararg params: Any?): com.belvovio.ddna.controller.task.AsyncTaskResult<Any> {
        // Parameters are read by position (profile, PIN, signature format, file), and each cast
        // assumes that order.
        val profile = params[0] as RemoteProfile
        val pin = params[1] as String
        val format = params[2] as String
        val file = params[3] as File
        PrefUtils.setCurrentProfile(profile)
        val selector = EnvironmentSelector(profile.name)
        val env = selector.env
        val server: String
        // Any environment other than loc or dev falls back to the production server.
        if (env == "loc")
            server = context.getString(R.string.server_loc)
        else if (env == "dev")
            server = context.getString(R.string.server_dev)
        else
            server = context.getString(R.string.server_prod)
        val eccSignService = CustomHttpClient.getECCSignApiService(
            context,
            selector,
            server,
            true
        )
        val eccSignApiHelper = ECCSignApiHelper(eccSignService)
        val eccSignRepository: ECCSignRepository = ECCSignRepositoryImpl(eccSignApiHelper)
        val eccSignUseCase = ECCSignUseCase(eccSignRepository)
        val base64 = FileUtils.encodeFileToBase64String(file)
        var fileNameExtension = FileUtils.getFileNameAndExtensionOnly(file.path)
        // The user name sent in the request comes from the selector, not directly from the profile
        // name.
        val signed =
            eccSignUseCase.invoke(ECCSignBodyRequest(selector.username, profile.password, pin, format, base64)).get()

        // A null response maps to the unknown error. An error status or missing signed content
        // maps to the general error.
        if (signed != null) {
            if (signed.status != "error") {
                if (signed.signedFileBase64 != null) {
                    // The extension marks the format. If the name helper yields report.pdf, cades
                    // saves signed-report.pdf.p7m and xades saves signed-report.pdf.xml. Any other
                    // format keeps the name and only adds the signed- prefix.
                    if (format == "cades")
                        fileNameExtension = "$fileNameExtension.p7m"
                    else if (format == "xades")
                        fileNameExtension = "$fileNameExtension.xml"
                    val saved = FileUtils.saveBase64StringToFile(
                        context,
                        signed.signedFileBase64,
                        "signed-$fileNameExtension"
                    )
                    // The result carries the saved file's path.
                    return com.belvovio.ddna.controller.task.AsyncTaskResult(saved.path)
                } else
                    return com.belvovio.ddna.controller.task.AsyncTaskResult(Exception(context.getString(R.string.cryptoki_general_error)))
            } else
                return com.belvovio.ddna.controller.task.AsyncTaskResult(Exception(context.getString(R.string.cryptoki_general_error)))
        } else
            return com.belvovio.ddna.controller.task.AsyncTaskResult(Exception(context.getString(R.string.cryptoki_unknown_error)))
    }
}
