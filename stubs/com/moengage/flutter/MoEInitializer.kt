// Stand-in for the MoEngage Flutter plugin's MoEInitializer (marketing SDK, not served): keeps the
// builder the default instance was started with.
package com.moengage.flutter

import android.content.Context
import com.moengage.core.MoEngage

object MoEInitializer {

    /** The builder of the started default instance; null while MoEngage is not started. */
    var defaultInstance: MoEngage.Builder? = null

    /** The third argument, as given (its meaning is not known from the app's call). */
    var enabled = false

    fun initialiseDefaultInstance(context: Context, builder: MoEngage.Builder, enabled: Boolean) {
        defaultInstance = builder
        this.enabled = enabled
    }
}
