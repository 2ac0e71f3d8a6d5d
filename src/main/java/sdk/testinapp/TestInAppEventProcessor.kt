/*
 * Decides, for one SDK instance, whether a test in-app event is stored in the test session store,
 * held in a cache, or dropped. trackEvent is the entry point. It needs an active test session, and
 * it caches events while a session is terminating or while trigger events still lack campaign
 * meta. It then filters by campaign category and type, rejects expired sessions and finally stores
 * a TestInAppEventSession. flushCachedEvents replays the cache through trackEvent once conditions
 * may have changed; the synchronized list is shared by those two methods, and trackEvent also
 * locks the processor.
 */
package sdk.testinapp

import gi.InAppModuleRegistry
import gi.InAppUserStore
import qi.InAppCampaign
import rg.SdkInstance
import th.TimeUtils
import ti.TestInAppEventBatchMeta
import ti.TestInAppEventSession
import ti.TestInAppEventTrackingData
import vi.TestInAppSessionStore
import java.util.Collections

internal class TestInAppEventProcessor(
    private val sdkInstance: SdkInstance
) {

    private val tag = "InApp_8.1.1_TestInAppEventProcessor"

    /**
     * Holds events waiting for a retry; trackEvent appends to it and only flushCachedEvents drains
     * it.
     */
    private val testInAppEventTrackingDataCache =
        Collections.synchronizedList(mutableListOf<TestInAppEventTrackingData>())

    // Events that need the test campaign's meta before they can be evaluated
    private val triggerEventNames = setOf(
        "TRIGGER_TEST_INAPP_EVENT_TRIGGERED",
        "SHOW_NUDGE_TRIGGERED",
        "SHOW_SELF_HANDLED_TRIGGERED",
        "SHOW_INAPP_TRIGGERED"
    )

    /**
     * Built fresh for each stored event, so it reflects the user id and test session id current at
     * that moment; orEmpty keeps a missing user id from putting null into the meta.
     */
    internal fun buildEventBatchMeta(): TestInAppEventBatchMeta {
        return TestInAppEventBatchMeta(
            InAppUserStore.userId().orEmpty(),
            InAppModuleRegistry.testSessionStore(sdkInstance).sessionId()
        )
    }

    fun flushCachedEvents() {
        // Copies and clears under the list's lock, then replays outside it. Events that trackEvent
        // caches again during the replay therefore land in the emptied list instead of being
        // wiped.
        val eventlist = synchronized(testInAppEventTrackingDataCache) {
            testInAppEventTrackingDataCache.toList().also { testInAppEventTrackingDataCache.clear() }
        }
        // The replay runs every check in trackEvent again: an event that is still blocked is
        // cached again, and one the session no longer allows is dropped.
        eventlist.forEach { event ->
            trackEvent(event)
        }
    }

    private fun shouldTrackEvent(event: TestInAppEventTrackingData, inAppCampaign: InAppCampaign?): Boolean {
        sdkInstance.logger.log {
            "$tag shouldTrackTestInAppEvent(): Evaluating TestInApp Event : $event"
        }
        // Example: SHOW_INAPP_TRIGGERED with a general POP_UP campaign passes, while the same
        // event for a general NON_INTRUSIVE campaign fails and is dropped.
        return when (event.eventName()) {
            "SHOW_INAPP_TRIGGERED" -> {
                inAppCampaign != null && inAppCampaign.campaignCategory() == "general"
                        && (inAppCampaign.campaignMeta().inAppType == "POP_UP"
                        || inAppCampaign.campaignMeta().inAppType == "FULL_SCREEN")
            }

            "SHOW_NUDGE_TRIGGERED" -> {
                inAppCampaign != null && inAppCampaign.campaignCategory() == "general"
                        && inAppCampaign.campaignMeta().inAppType == "NON_INTRUSIVE"
            }

            "SHOW_SELF_HANDLED_TRIGGERED" -> {
                inAppCampaign != null && inAppCampaign.campaignCategory() == "general"
                        && inAppCampaign.campaignMeta().inAppType == "SELF_HANDLED"
            }

            "TRIGGER_TEST_INAPP_EVENT_TRIGGERED" -> {
                // Only smart campaigns pass; a null campaign gives false because null never equals
                // smart.
                inAppCampaign?.campaignCategory() == "smart"
            }

            else -> {
                // Events outside the four trigger names pass whatever the campaign is, even when
                // it is null.
                true
            }
        }
    }

    private fun storeDataPoint(
        event: TestInAppEventTrackingData,
        sessionStore: TestInAppSessionStore
    ) {
        sdkInstance.logger.log(message = {
            "$tag storeDataPoint() : Track Test InApp Event -  $event"
        })
        // Keeps the request time from the event's own attributes next to the time of storing.
        val testInAppEvent = TestInAppEventSession(
            event.eventName(),
            event.eventAttributes().requestTime,
            buildEventBatchMeta(),
            TimeUtils.currentTimeString()
        )
        sessionStore.storeDataPoint(testInAppEvent)
    }

    /**
     * Locks the processor, so the checks and the storing for one event never interleave with
     * another trackEvent call on the same instance.
     */
    @Synchronized
    fun trackEvent(
        testInAppEventTrackingData: TestInAppEventTrackingData
    ) {
        try {
            sdkInstance.logger.log {
                "$tag trackTestInAppEvent(): Trying to Track Test InApp Event: $testInAppEventTrackingData"
            }
            val inAppSessionStore =
                InAppModuleRegistry.sessionStore(sdkInstance)
            val testSessionStore =
                InAppModuleRegistry.testSessionStore(sdkInstance)

            // With no active test session the event is dropped, not cached, so a later flush
            // cannot bring it back.
            if (testSessionStore.sessionMeta() == null) {
                sdkInstance.logger.log {
                    "$tag trackTestInAppEvent(): Test InApp Session Not found, returning"
                }
                return
            }

            // This check comes before the campaign lookup, so while a session is ending every
            // event, trigger or not, is kept for a later flush.
            if (inAppSessionStore.isSessionTerminating()) {
                sdkInstance.logger.log {
                    "$tag trackTestInAppEvent(): Session Termination in Progress, Adding Event to Cache"
                }
                testInAppEventTrackingDataCache.add(testInAppEventTrackingData)
                return
            }
            val inAppCampaign = testSessionStore.campaign()
            // Only trigger events wait for campaign meta; other events with no campaign go on and
            // pass shouldTrackEvent.
            if (inAppCampaign == null && triggerEventNames.contains(testInAppEventTrackingData.eventName())) {
                sdkInstance.logger.log {
                    "$tag trackTestInAppEvent(): TestInAppCampaign Meta Not found, adding it to cache"
                }
                testInAppEventTrackingDataCache.add(testInAppEventTrackingData)
                return
            }

            if (!shouldTrackEvent(testInAppEventTrackingData, inAppCampaign)) {
                sdkInstance.logger.log {
                    "$tag trackTestInAppEvent(): TestInAppEvent cannot be tracked for campaign type"
                }
                return
            }

            // Expiry is judged by the in-app session store against the test session meta; an
            // expired session drops the event without caching it.
            if (inAppSessionStore.isSessionExpired(testSessionStore.sessionMeta())) {
                sdkInstance.logger.log {
                    "$tag trackTestInAppEvent(): TestInApp Session is Expired, Returning. "
                }
                return
            }
            storeDataPoint(testInAppEventTrackingData, testSessionStore)
            sdkInstance.logger.log {
                "$tag trackTestInAppEvent(): Test InApp Event Successfully Tracked, $testInAppEventTrackingData "
            }
        } catch (exception: Throwable) {
            // Any Throwable from the steps above ends here. It is logged at level 1 and swallowed,
            // so the event is neither cached nor retried.
            sdkInstance.logger.log(
                1, exception
            ) {
                "$tag trackTestInAppEvent(): "
            }
        }
    }

}
