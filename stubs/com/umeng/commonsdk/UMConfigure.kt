// Stand-in for the analytics SDK's settings: keeps the log switch that it is given.
package com.umeng.commonsdk

object UMConfigure {
    var logOn = false

    fun setLogEnabled(enabled: Boolean) {
        logOn = enabled
    }
}
