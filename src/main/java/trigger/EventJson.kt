/*
 * Converts an Event to and from stored JSON: a null event becomes {}, which eventFromJson turns
 * back into null because enrichedEventName is absent.
 */
package trigger

import org.json.JSONObject
import rg.Event

fun eventToJson(event: Event?): JSONObject {
    return if (event == null) JSONObject() else JSONObject()
        .put("enrichedEventName", event.name)
        .put("enrichedEventAttribute", event.attributes)
}

fun eventFromJson(event: JSONObject): Event? {
    return if (event.has("enrichedEventName")) {
        Event(event.getString("enrichedEventName"), event.optJSONObject("enrichedEventAttribute") ?: JSONObject())
    } else null
}
