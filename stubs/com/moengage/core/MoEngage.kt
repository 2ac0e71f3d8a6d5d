// Stand-in for the MoEngage SDK's MoEngage.Builder, DataCenter and Properties (marketing SDK, not served):
// the builder keeps the app id, data centre and notification settings it is given.
package com.moengage.core

import android.app.Application
import config.NotificationMetaConfig

class MoEngage {

    class Builder(val application: Application, val appId: String, val dataCenter: DataCenter) {
        var notificationConfig: NotificationMetaConfig? = null
            private set

        fun configureNotificationMetaData(config: NotificationMetaConfig): Builder {
            notificationConfig = config
            return this
        }
    }
}

enum class DataCenter { DATA_CENTER_3 }

/** Attributes of a tracked event. */
class Properties
