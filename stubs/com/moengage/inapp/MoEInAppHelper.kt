// Stand-in for the MoEngage SDK's MoEInAppHelper (marketing SDK, not served): keeps whether in-app
// was initialised.
package com.moengage.inapp

class MoEInAppHelper private constructor() {

    var initialised = false
        private set

    fun initialiseInApp() {
        initialised = true
    }

    companion object {
        private val instance = MoEInAppHelper()

        @JvmStatic
        fun getInstance(): MoEInAppHelper = instance
    }
}
