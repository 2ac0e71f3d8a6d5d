/*
 * Holds one batch's id, request time, device preferences and integrations together.
 */
package sdk.batch

import rg.DevicePreferences
import rg.Integration

internal class BatchContext(
    val batchId: String,
    val requestTime: String,
    val devicePreferences: DevicePreferences,
    val integrations: List<Integration>
)
