/*
 * Shared base for in-app view engines, holding the context, campaign and view metadata; logFailure
 * sends an impression failure with a reason code to the delivery logger of the given SDK instance.
 */
package inapp.view

import android.content.Context
import inapp.core.InAppModuleRegistry
import inapp.model.CampaignPayload
import inapp.model.ViewCreationMeta
import sdk.SdkInstance

internal abstract class BaseInAppEngine(
    open val context: Context,
    open val campaignPayload: CampaignPayload,
    val viewCreationMeta: ViewCreationMeta
) {
    fun logFailure(payload: CampaignPayload, reason: String, sdkInstance: SdkInstance) {
        InAppModuleRegistry.getDeliveryLogger(sdkInstance).logImpressionFailure(payload, reason)
    }
}
