/*
 * OTP is required only for remote profiles whose isOtpEnabled flag is set.
 */
@file:JvmName("ModelsUtils")

package com.belvovio.ddna.controller.extensions

import com.belvovio.ddna.model.Profile
import com.belvovio.ddna.model.RemoteProfile

fun Profile.needOtp(): Boolean =
    this is RemoteProfile && isOtpEnabled
