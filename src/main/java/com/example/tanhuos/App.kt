/*
 * On application start, opens the private tanhuos preferences store before building the shared
 * TaobaoUtils instance.
 */
package com.example.tanhuos

import android.app.Application
import com.example.tanhuos.utils.PreferencesUtil
import com.example.tanhuos.utils.TaobaoUtils

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        PreferencesUtil.preferences = getSharedPreferences("tanhuos", MODE_PRIVATE)
        TaobaoUtils.instance(this)
    }
}
