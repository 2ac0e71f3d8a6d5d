/*
 * Routes the SDK's public in-app calls to the in-app machinery for one SDK instance. Each public
 * method first resolves an SdkInstance from SdkRegistry, and returns early when none is found. The
 * lookup is by app id, through the nudge lookup, or as the active instance. A private
 * ...ForInstance method then does the work through the controller or cache that
 * InAppModuleRegistry gives for that instance. The tracking and dismissal paths check
 * isInAppEnabled before doing anything, and context changes also report a test in-app event. The
 * one helper object is created lazily through the companion accessor.
 */
package inapp

import android.content.Context
import cj.Payload
import ej.InAppPosition
import bj.InAppLifecycleListener
import bj.InAppListener
import bj.SelfHandledListener
import gi.InAppModuleRegistry
import gi.InAppUserStore
import gi.InAppFeatureManager
import gi.isInAppEnabled
import gi.trackEvent
import gi.trackSelfHandledDismissed
import qg.Logger
import rg.SdkInstance
import th.runOnMainThread
import ti.TestInAppEventTrackingData
import uf.SdkRegistry
import sdk.testinapp.TestInAppEventHelper

/**
 * This class is responsible for all the interaction with the SDK regarding in-app, self-handled in-app features.
 */
internal class InAppHelper private constructor() {

    private val tag = "InApp_8.1.1_MoEInAppHelper"

    fun initialiseInApp(){
        InAppUserStore.initialise()
    }

    /**
     * Looks the instance up by app id; when it is missing, the call logs and returns without
     * showing anything, otherwise the instance's controller decides what to show.
     */
    fun showInApp(context: Context, appId: String) {
        val instance = SdkRegistry.getInstance(appId)

        if (instance == null) {
            Logger.print { "$tag showInApp() : Instance not initialised, cannot process further" }
            return
        }

        showInAppForInstance(instance, context)
    }

    private fun showInAppForInstance(instance: SdkInstance, context: Context) {
        InAppModuleRegistry.getController(instance).showInApp(context)
    }

    fun showNudge(context: Context, inAppPosition: InAppPosition, appId: String?) {
        // Unlike showInApp, the app id may be null here and is resolved through the
        // nudge-specific lookup.
        val instance = SdkRegistry.getInstanceForNudge(appId)

        if (instance == null) {
            Logger.print { "$tag showNudge() : Instance not initialised, cannot process further" }
            return
        }

        showNudgeForInstance(instance, context, inAppPosition)
    }

    private fun showNudgeForInstance(instance: SdkInstance, context: Context, inAppPosition: InAppPosition) {
        InAppModuleRegistry.getController(instance).showNudge(context, inAppPosition)
    }

    /**
     * Returns silently, without logging, when no instance matches appId; setInAppListener,
     * setContexts, resetContext and setSelfHandledListener behave the same way.
     */
    fun registerListener(appId: String, listener: InAppLifecycleListener) {
        val instance = SdkRegistry.getInstance(appId) ?: return

        addListener(instance, listener)
    }

    /**
     * Appends the listener to the collection held in the cache for this instance; nothing in this
     * class removes a listener again.
     */
    private fun addListener(instance: SdkInstance, listener: InAppLifecycleListener) {
        val inAppCache = InAppModuleRegistry.getCacheForInstance(instance)
        inAppCache.getListeners().add(listener)
    }

    /**
     * Uses the active instance rather than an app id, so the event goes to whichever instance
     * SdkRegistry reports as active; with none, the event is dropped.
     */
    fun trackEvent(context: Context, data: Payload, eventType: Int) {
        val instance = SdkRegistry.getActiveInstance() ?: return

        trackEventForInstance(context, instance, data, eventType)
    }

    private fun trackEventForInstance(context: Context,
                                      instance: SdkInstance,
                                      data: Payload,
                                      eventType: Int) {
        if (!isInAppEnabled(context, instance)) {
            return
        }

        // The four-argument call resolves to the imported trackEvent, not this class's
        // three-argument member, so it does not recurse; it receives the unwrapped payload rather
        // than the Payload wrapper.
        trackEvent(context, instance, data.payload, eventType)
    }

    /**
     * A missing instance still produces an answer: the listener receives onSuccess(null) on the
     * main thread, so a caller waiting on the callback gets a reply.
     */
    fun getSelfHandledInApp(context: Context, appId: String, listener: SelfHandledListener) {
        val instance = SdkRegistry.getInstance(appId)

        if (instance != null) {
            getSelfHandledInAppForInstance(instance, context, listener)
        } else {
            Logger.print(1) { "$tag getSelfHandledInApp() : Instance not found" }
            runOnMainThread { listener.onSuccess(null) }
        }
    }

    private fun getSelfHandledInAppForInstance(instance: SdkInstance,
                                               context: Context,
                                               listener: SelfHandledListener) {
        instance.logger.log { "$tag getSelfHandledInApp() : " }
        val controller = InAppModuleRegistry.getController(instance)
        controller.selfHandledInApp(context, listener)
    }

    fun trackSelfHandled(context: Context, data: Payload) {
        val instance = SdkRegistry.getActiveInstance() ?: return

        trackSelfHandledForInstance(context, instance, data)
    }

    private fun trackSelfHandledForInstance(context: Context, instance: SdkInstance, data: Payload) {
        if (!isInAppEnabled(context, instance)) {
            return
        }

        // The campaign id is read before the controller call and is then passed to the test in-app
        // helper as the campaign that was shown.
        val campaignId = data.payload.campaignId
        InAppModuleRegistry.getController(instance).trackSelfHandled(context, data)
        TestInAppEventHelper.trackInAppShown(instance, campaignId)
    }

    fun setInAppListener(appId: String, listener: InAppListener?) {
        val instance = SdkRegistry.getInstance(appId) ?: return

        setInAppListenerForInstance(instance, listener)
    }

    private fun setInAppListenerForInstance(instance: SdkInstance, listener: InAppListener?) {
        val inAppCache = InAppModuleRegistry.getCacheForInstance(instance)
        inAppCache.setInAppListener(listener)
    }

    /**
     * Hands the set to the controller, then records a CONTEXT_SET test in-app event for the
     * instance.
     */
    fun setContexts(contexts: Set<String>, appId: String) {
        val instance = SdkRegistry.getInstance(appId) ?: return

        setContextsForInstance(instance, contexts)
    }

    private fun setContextsForInstance(instance: SdkInstance, contexts: Set<String>) {
        val controller = InAppModuleRegistry.getController(instance)
        controller.setContexts(contexts)

        val data = TestInAppEventTrackingData("CONTEXT_SET")
        TestInAppEventHelper.trackTestInAppEvent(instance, data)
    }

    /**
     * Resetting is the same as passing an empty set to the controller; for example, after
     * setContexts(setOf("home")) a reset hands it emptySet(), and it records CONTEXT_RESET instead
     * of CONTEXT_SET.
     */
    fun resetContext(appId: String) {
        val instance = SdkRegistry.getInstance(appId) ?: return

        resetContextForInstance(instance)
    }

    private fun resetContextForInstance(instance: SdkInstance) {
        val controller = InAppModuleRegistry.getController(instance)
        controller.setContexts(emptySet())

        val data = TestInAppEventTrackingData("CONTEXT_RESET")
        TestInAppEventHelper.trackTestInAppEvent(instance, data)
    }

    fun dismissSelfHandled(context: Context, data: Payload) {
        val instance = SdkRegistry.getActiveInstance() ?: return

        dismissSelfHandledForInstance(context, instance, data)
    }

    private fun dismissSelfHandledForInstance(context: Context,
                                              instance: SdkInstance,
                                              data: Payload) {
        // An Exception from the enabled check or from the dismissal tracking is logged at level 1
        // and not rethrown to the caller.
        try {
            if (!isInAppEnabled(context, instance)) {
                return
            }

            trackSelfHandledDismissed(context, instance, data.payload)
        } catch (e: Exception) {
            instance.logger.log(1, e) { "$tag selfHandledDismissed() : " }
        }
    }

    /**
     * Calls enable(true) on the shared feature manager; unlike the other methods, it needs no
     * SdkInstance.
     */
    fun enableInAppFeature() {
        InAppFeatureManager.getInstance().enable(true)
    }

    fun setSelfHandledListener(appId: String, selfHandledListener: SelfHandledListener?) {
        val instance = SdkRegistry.getInstance(appId) ?: return

        setSelfHandledListenerForInstance(instance, selfHandledListener)
    }

    private fun setSelfHandledListenerForInstance(instance: SdkInstance,
                                                  selfHandledListener: SelfHandledListener?) {
        instance.logger.log { "$tag setSelfHandledListener() : Setting self handled listener: $selfHandledListener" }
        val inAppCache = InAppModuleRegistry.getCacheForInstance(instance)
        inAppCache.setSelfHandledListener(selfHandledListener)
    }

    companion object {

        /**
         * Holds the lazily created helper; it is written only inside the synchronized block of the
         * getter below.
         */
        private var instance: InAppHelper? = null

        @JvmStatic
        val inAppHelperInstance: InAppHelper?
            get() {
                // Reads the field once without locking; only when it is null does the getter take
                // the class lock, read it again and create the helper, so a caller that waited on
                // the lock reuses the object the first caller stored.
                var local = instance
                if (local == null) {
                    synchronized(InAppHelper::class.java) {
                        local = instance
                        if (local == null) {
                            local = InAppHelper()
                        }
                        instance = local
                    }
                }
                // local is non-null at this point, because a null field always leads to a new
                // InAppHelper, even though the property type is nullable.
                return local
            }
    }
}
