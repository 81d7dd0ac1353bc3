package com.velvirex.servicemanapp.ui.home

import kotlin.jvm.internal.Lambda

class TrustedDevicesScreenTrustedDevicesScreenInvokeInlinedItemsDefaultClosure4x1x1x3(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
