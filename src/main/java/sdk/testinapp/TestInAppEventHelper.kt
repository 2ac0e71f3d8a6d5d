/*
 * Turns test in-app moments into TestInAppEventTrackingData records and hands each one to the test
 * event processor registered for the given SDK instance. Activity launches fan out to every
 * registered instance. Delivery failures and shown events are forwarded only when the active test
 * session's campaign id matches the one passed in. The other helpers forward without checks and
 * leave the processor to decide whether an event is cached, dropped or stored.
 */
package sdk.testinapp

import ej.InAppPosition
import gi.InAppModuleRegistry
import pi.SessionTerminationType
import rg.SdkInstance
import ti.EventAttributes
import ti.TestInAppEventTrackingData
import uf.SdkRegistry

internal object TestInAppEventHelper {

    fun trackActivityLaunched() {
        // Iterates every registered instance, so one launch yields one ACTIVITY_LAUNCHED event per
        // instance.
        val sdkInstances = SdkRegistry.sdkInstances().values
        sdkInstances.forEach { sdkInstance ->
            sdkInstance.logger.log {
                "InApp_8.1.1_TestInAppEventHelper trackActivityLaunchEvent(): Activity Launched"
            }
            val eventData = TestInAppEventTrackingData(eventName = "ACTIVITY_LAUNCHED")
            trackTestInAppEvent(sdkInstance, eventData)
        }
    }

    fun trackDeliveryFailure(sdkInstance: SdkInstance, reason: String, campaignId: String?) {
        // Without test session meta there is no campaign to attribute the failure to, so it
        // returns.
        val sessionMeta = InAppModuleRegistry.testSessionStore(sdkInstance).sessionMeta() ?: return
        // Only failures for the campaign under test count; a null campaignId passes only if the
        // session's campaign id is also null.
        if (sessionMeta.campaignId != campaignId) return
        sdkInstance.logger.log {
            "InApp_8.1.1_TestInAppEventHelper trackDeliveryFunnelError(): Track Delivery Funnel Event for CampaignId:$campaignId ,Reason: $reason"
        }
        val eventAttributes = EventAttributes()
        eventAttributes.addAttribute("reason", reason)
        val eventData =
            TestInAppEventTrackingData("DELIVERY_FAILURE", eventAttributes)
        trackTestInAppEvent(sdkInstance, eventData)
    }

    fun trackInAppShown(sdkInstance: SdkInstance, campaignId: String) {
        val sessionMeta = InAppModuleRegistry.testSessionStore(sdkInstance).sessionMeta()
        // The safe call makes a missing session compare as null, which never equals the non-null
        // campaignId, so that case returns too.
        if (sessionMeta?.campaignId != campaignId) return
        sdkInstance.logger.log {
            "InApp_8.1.1_TestInAppEventHelper trackInAppShownEvent(): Track InApp Shown Event - $campaignId"
        }
        trackTestInAppEvent(
            sdkInstance,
            TestInAppEventTrackingData(eventName = "TEST_INAPP_SHOWN")
        )
    }

    fun trackSessionTermination(
        sdkInstance: SdkInstance,
        sessionTerminationType: SessionTerminationType
    ) {
        sdkInstance.logger.log {
            "InApp_8.1.1_TestInAppEventHelper trackSessionTerminationEvent(): Session Termination Reason $sessionTerminationType"
        }
        val sessionEventData = EventAttributes()
            .apply { addAttribute("reason", sessionTerminationType.name.lowercase()) }
        val eventData =
            TestInAppEventTrackingData("TEST_INAPP_SESSION_TERMINATED", sessionEventData)
        trackTestInAppEvent(sdkInstance, eventData)
    }

    fun trackShowInAppTriggered(sdkInstance: SdkInstance) {
        sdkInstance.logger.log {
            "InApp_8.1.1_TestInAppEventHelper trackShowInAppCalledEvent(): "
        }
        // No campaign check is made here; the processor accepts this event only for general POP_UP
        // or FULL_SCREEN campaigns.
        val eventData =
            TestInAppEventTrackingData(eventName = "SHOW_INAPP_TRIGGERED")
        trackTestInAppEvent(sdkInstance, eventData)
    }

    fun trackShowNudgeTriggered(
        sdkInstance: SdkInstance,
        inAppPosition: InAppPosition
    ) {
        sdkInstance.logger.log {
            "InApp_8.1.1_TestInAppEventHelper trackShowNudgeEvent(): $inAppPosition"
        }
        val event = TestInAppEventTrackingData(
            eventName = "SHOW_NUDGE_TRIGGERED",
            eventAttributes = EventAttributes().apply {
                // The position is sent by enum name, with its case unchanged.
                addAttribute("position", inAppPosition.name)
            }
        )
        trackTestInAppEvent(sdkInstance, event)
    }

    /**
     * Every helper above ends here; it logs the data and calls trackEvent on the processor
     * registered for this instance.
     */
    fun trackTestInAppEvent(
        sdkInstance: SdkInstance,
        testInAppEventTrackingData: TestInAppEventTrackingData
    ) {
        sdkInstance.logger.log {
            "InApp_8.1.1_TestInAppEventHelper trackTestInAppEvent(): $testInAppEventTrackingData"
        }
        InAppModuleRegistry.testEventProcessor(sdkInstance)
            .trackEvent(testInAppEventTrackingData)
    }
}
