/*
 * Serves inbox requests for an app id. Each public method resolves the SdkInstance from
 * SdkRegistry. It then reads messages through a new InboxController, reads the unclicked count
 * from the instance's store, or hands a delete or a click-tracking task to the instance's
 * taskHandler. The fetch and count calls return null when no instance exists, while the delete and
 * click calls return silently. The one helper is created lazily through the companion accessor.
 */
package inbox

import android.content.Context
import jj.InboxMessage
import jj.MessageList
import jj.UnClickedCount
import gj.InboxModuleRegistry
import gj.InboxController
import qg.Logger
import rg.SdkInstance
import th.getLastUpdateTime
import uf.SdkRegistry

/**
 * This class is responsible for all the interaction with the SDK regarding Inbox feature.
 */
class InboxHelper private constructor() {

    private val tag = "InboxCore_3.0.1_MoEInboxHelper"

    fun fetchAllMessages(context: Context, appId: String): MessageList? {
        val instance = SdkRegistry.getInstance(appId)
        return if (instance != null) {
            fetchAllMessagesForInstance(context, instance)
        } else {
            Logger.print(1) { "$tag fetchAllMessages(): Instance not initialised $appId" }
            null
        }
    }

    private fun fetchAllMessagesForInstance(context: Context, sdkInstance: SdkInstance): MessageList {
        return InboxController().fetchAllMessages(context, sdkInstance)
    }

    fun getUnClickedMessagesCount(context: Context, appId: String): UnClickedCount? {
        val instance = SdkRegistry.getInstance(appId)
        return if (instance != null) {
            getUnClickedMessagesCountForInstance(context, instance)
        } else {
            Logger.print(1) { "$tag getUnClickedMessagesCount(): Instance not initialised $appId" }
            null
        }
    }

    /**
     * On any Exception, the count falls back to 0 with the same last update time, so a store
     * failure yields UnClickedCount(t, 0) instead of an error.
     */
    private fun getUnClickedMessagesCountForInstance(context: Context, sdkInstance: SdkInstance): UnClickedCount {
        return try {
            UnClickedCount(sdkInstance.getLastUpdateTime(), InboxModuleRegistry.getStore(context, sdkInstance).getUnClickedCount())
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag getUnClickedMessagesCount() : " }
            UnClickedCount(sdkInstance.getLastUpdateTime(), 0)
        }
    }

    private fun deleteMessageForInstance(context: Context, inboxMessage: InboxMessage, sdkInstance: SdkInstance) {
        try {
            // A message whose id is -1 is skipped, and no store work is scheduled for it.
            if (inboxMessage.id == -1L) {
                return
            }

            // The store lookup and the deletion both run inside the block given to taskHandler, so
            // they happen when that handler runs it; exceptions thrown out of the execute call are
            // logged.
            sdkInstance.taskHandler.execute { InboxModuleRegistry.getStore(context, sdkInstance).deleteMessage(inboxMessage) }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag deleteMessage() : " }
        }
    }

    fun deleteMessageForApp(context: Context, inboxMessage: InboxMessage, appId: String) {
        val instance = SdkRegistry.getInstance(appId) ?: return
        deleteMessageForInstance(context, inboxMessage, instance)
    }

    private fun trackMessageClickedForInstance(context: Context, inboxMessage: InboxMessage, sdkInstance: SdkInstance) {
        try {
            // A new InboxController is created for each click; exceptions thrown out of the
            // execute call are logged and not rethrown.
            sdkInstance.taskHandler.execute { InboxController().trackClick(context, sdkInstance, inboxMessage) }
        } catch (e: Exception) {
            sdkInstance.logger.log(1, e) { "$tag trackMessageClicked() : " }
        }
    }

    fun trackMessageClicked(context: Context, inboxMessage: InboxMessage, appId: String) {
        val instance = SdkRegistry.getInstance(appId) ?: return
        trackMessageClickedForInstance(context, inboxMessage, instance)
    }

    companion object {
        private var instance: InboxHelper? = null

        @JvmStatic
        val inboxHelperInstance: InboxHelper get() {
            // Checks the field before and after taking the class lock, so only the first caller to
            // hold the lock creates the helper; the !! below depends on this having set the field.
            if (instance == null) {
                synchronized(InboxHelper::class.java) {
                    if (instance == null) {
                        instance = InboxHelper()
                    }
                }
            }

            return instance!!
        }
    }
}
