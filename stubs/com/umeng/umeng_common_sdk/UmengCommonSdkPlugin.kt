// Stand-in for the analytics SDK's Flutter plugin: keeps the context that it is given.
package com.umeng.umeng_common_sdk

import android.content.Context

object UmengCommonSdkPlugin {
    var appContext: Context? = null

    fun setContext(context: Context) {
        appContext = context
    }
}
