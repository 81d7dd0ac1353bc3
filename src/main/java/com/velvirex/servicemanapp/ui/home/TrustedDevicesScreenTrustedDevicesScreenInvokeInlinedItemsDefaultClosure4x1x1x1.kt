package com.velvirex.servicemanapp.ui.home

import kotlin.jvm.internal.Lambda

object TrustedDevicesScreenTrustedDevicesScreenInvokeInlinedItemsDefaultClosure4x1x1x1 : Lambda<Nothing?>(1), Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
