/*
 * Builds a user-agent token: userAgent() gives "Tauri" and userAgent("a", "b") gives "Tauri/a/b".
 */
package com.sydetor.app

import android.text.TextUtils

class Logger {


	companion object {
    fun userAgent(vararg subtags: String): String {
        if (subtags.isEmpty()){
            return "Tauri";
        }
        return "Tauri/${TextUtils.join("/", subtags)}"
    }
	}
	


}
