/*
 * Fetches the sign-cloud token information for the remote profile given as the first parameter and
 * returns it wrapped in the result. The lateinit res field records the outcome, and whenever it
 * was never set, the final check returns an IllegalArgumentException result instead.
 */
package com.belvovio.ddna.controller.task

import android.app.Activity

import com.belvovio.ddna.controller.exception.CryptokiException
import com.belvovio.ddna.controller.exception.ErrorMessageManager
import com.belvovio.ddna.controller.networking.models.TokenInfoModel
import com.belvovio.ddna.controller.utils.PrefUtils
import com.belvovio.ddna.controller.utils.SignCloudServerUtils
import com.belvovio.ddna.model.RemoteProfile

class GetTokenInfoTask(
    context: Activity,
    description: String
) : CryptokiAsyncTask<Any, TokenInfoModel>(context, description) {
    lateinit var res: com.belvovio.ddna.controller.task.AsyncTaskResult<TokenInfoModel>

    override fun doInBackground(vararg params: Any?): com.belvovio.ddna.controller.task.AsyncTaskResult<TokenInfoModel> {
        if (params.isEmpty()) {
            res = com.belvovio.ddna.controller.task.AsyncTaskResult(IllegalArgumentException())
        } else {
            val profile = params[0] as RemoteProfile
            try {
                val tokenInfo =
                    SignCloudServerUtils.getTokenInfo(
                        context,
                        profile.name,
                        profile.password,
                        null,
                        null
                    )
                // A null token info leaves res unset, so it also ends as an
                // IllegalArgumentException result.
                if (tokenInfo != null) {
                    res = com.belvovio.ddna.controller.task.AsyncTaskResult(tokenInfo)
                }
            } catch (e: Exception) {
                // A CryptokiException is swallowed and leaves res unset, so it ends as an
                // IllegalArgumentException result; only the token-not-inserted code saves the
                // profile first. Any other exception becomes the result itself.
                if (e is CryptokiException) {
                    if (e.errorCode == ErrorMessageManager.ERROR_TOKEN_NOT_INSERTED) {
                        PrefUtils.saveProfile(profile)
                    }
                } else {
                    e.printStackTrace()
                    res = com.belvovio.ddna.controller.task.AsyncTaskResult(e)
                }
            }
        }

        return if (!::res.isInitialized) {
            com.belvovio.ddna.controller.task.AsyncTaskResult(IllegalArgumentException())
        } else {
            res
        }
    }
}
