/*
 * Stores the first-run flags and exit counters through Kotpref, so Kotpref.init in
 * MyApplication.onCreate has to run before any property here is read or written.
 */
package com.eltevel

import com.chibatching.kotpref.KotprefModel

object Preferences : KotprefModel() {
    // The default preferences, where RateAppDialog also writes exit_dialog_counter.
    override val kotprefName: String get() = context.packageName + "_preferences"

    var firstTime by booleanPref(default = true, key = "first_time")
    var firstTimeExit by booleanPref(default = true, key = "first_time_exit")
    var exitCount by intPref(default = 1, key = "exitCount")
    var exitDialogCounter by intPref(default = 1, key = "exit_dialog_counter")
}
