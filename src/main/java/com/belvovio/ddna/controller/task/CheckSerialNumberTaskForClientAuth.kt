/*
 * Runs canProceed in the background for the profile passed as the first parameter and wraps its
 * Boolean in the result. An empty parameter list yields an IllegalArgumentException result, while
 * an exception from canProceed is printed and leaves the default false result.
 */
package com.belvovio.ddna.controller.task

import android.app.Activity

import com.belvovio.ddna.controller.utils.canProceed
import com.belvovio.ddna.model.Profile

class CheckSerialNumberTaskForClientAuth(
    context: Activity,
    description: String
) : CryptokiAsyncTask<Any, Boolean>(context, description) {
    override fun doInBackground(vararg params: Any?): com.belvovio.ddna.controller.task.AsyncTaskResult<Boolean> {
        var res = com.belvovio.ddna.controller.task.AsyncTaskResult<Boolean>(false)
        var profile: Profile?

        if (params.isEmpty())
            res = com.belvovio.ddna.controller.task.AsyncTaskResult(IllegalArgumentException())
        else {
            profile = params[0] as Profile
            try {
                val proceed = canProceed(profile, getContext())
                res = com.belvovio.ddna.controller.task.AsyncTaskResult(proceed)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return res
    }

}
