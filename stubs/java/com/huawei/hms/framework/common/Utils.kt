// Stand-in for Huawei's network kit Utils, which no registry here serves: the current time.
package com.huawei.hms.framework.common

object Utils {
    fun getCurrentTime(millis: Boolean): Long =
        if (millis) System.currentTimeMillis() else System.currentTimeMillis() / 1000
}
