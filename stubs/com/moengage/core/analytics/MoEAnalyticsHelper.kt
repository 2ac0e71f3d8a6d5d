// Stand-in for the MoEngage SDK's MoEAnalyticsHelper (marketing SDK, not served): keeps the names of
// the events tracked.
package com.moengage.core.analytics

import android.content.Context
import com.moengage.core.Properties
import java.util.concurrent.CopyOnWriteArrayList

object MoEAnalyticsHelper {

    val trackedEvents: MutableList<String> = CopyOnWriteArrayList()

    /**
     * Only the name is kept and the properties are ignored, unlike the MoEngage SDK, which records
     * them with the event.
     */
    fun trackEvent(context: Context, eventName: String, properties: Properties) {
        trackedEvents.add(eventName)
    }
}
