/*
 * Carries a batch's metadata; batchId and requestTime are var, so they can be filled in after
 * construction.
 */
package sdk.batch

import rg.DevicePreferences
import rg.Integration
import sg.UserSession

class BatchMeta constructor(
    val preferences: DevicePreferences?,
    var batchId: String?,
    var requestTime: String?,
    val userSession: UserSession?,
    val isDeviceAddPending: Boolean,
    val integrations: List<Integration>,
    val batchNumber: Long,
) {
    /**
     * Shorter form that leaves userSession null and isDeviceAddPending false.
     */
    constructor(
        preferences: DevicePreferences?,
        batchId: String?,
        requestTime: String?,
        integrations: List<Integration>,
        batchNumber: Long
    ) : this(
        preferences, batchId, requestTime,
        null, false, integrations, batchNumber
    )
}
