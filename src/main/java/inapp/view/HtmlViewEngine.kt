/*
 * Builds an HTML in-app view. It first checks that a web view can be used and downloads the
 * campaign's remote assets. It then creates a full-width container below the status bar and loads
 * the campaign HTML into a web view, which is added to the container on the UI thread. createInApp
 * is the entry point and the only place the view field is set, so dismissInApp does nothing until
 * a layout has been built. Failures are reported to the delivery logger with a reason code, and
 * web-view setup errors are also recorded in the module cache.
 */
package inapp.view

import android.content.Context
import android.graphics.Color
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import asset.AssetLoader
import config.SdkFeatures
import inapp.action.DismissCommand
import inapp.core.InAppErrorHandler
import inapp.core.InAppHelper
import inapp.core.InAppModuleRegistry
import inapp.core.InAppUserStore
import inapp.exceptions.ActivityNotAvailableException
import inapp.model.HtmlCampaignPayload
import inapp.model.ViewCreationMeta
import inapp.model.enums.DismissReason
import inapp.util.WebViewSupport
import inapp.webview.InAppWebView
import inapp.webview.InAppWebViewClient
import inapp.webview.JsBridge
import logger.Logger
import sdk.Dimension
import sdk.SdkInstance
import ui.ViewIds

internal class HtmlViewEngine(
    context: Context,
    private val sdkInstance: SdkInstance,
    private val payload: HtmlCampaignPayload,
    viewCreationMeta: ViewCreationMeta
) : BaseInAppEngine(context, payload, viewCreationMeta) {

    private val tag = "InApp_8.1.1_HtmlViewEngine"

    /**
     * Used as the container's top margin so the in-app starts below the status bar.
     */
    private val statusBarHeight: Int = viewCreationMeta.statusBarHeight

    /**
     * Only its width is used, as the container width; the height always fills the parent.
     */
    private val deviceDimensions: Dimension = viewCreationMeta.deviceDimensions

    /**
     * Set only after the asset download succeeds; it stays null when creation fails, which makes
     * dismissInApp a no-op.
     */
    private var view: View? = null

    @Throws(ActivityNotAvailableException::class)
    fun createInApp(): View? {
        sdkInstance.logger.log {
            "$tag createInApp() : Will try to create in-app view for campaign-id: ${payload.campaignId}"
        }

        sdkInstance.logger.log {
            "$tag createInApp() : Device Dimensions: $deviceDimensions, status bar height: $statusBarHeight"
        }

        // Checked first so no asset download happens when no web view can host the content; the
        // caller gets null.
        if (!WebViewSupport.isWebViewAvailable(context)) {
            sdkInstance.logger.log {
                "$tag createInApp() : Web-view cannot be used, either does not exist or is disabled."
            }
            logFailure(payload, "IMP_WEB_VIEW_DISABLED", sdkInstance)

            return null
        }

        // A failed download leaves view unset, so null is returned.
        if (downloadAssets()) {
            view = createLayout()
        }

        return view
    }

    @Throws(ActivityNotAvailableException::class)
    private fun createLayout(): View {
        // Built from the current activity, not the engine context; if getActivity throws
        // ActivityNotAvailableException, the exception reaches createInApp's caller.
        val mainLayout = RelativeLayout(InAppUserStore.getActivity())

        // fixed id of the container holding the web view
        mainLayout.id = 20001

        // Example: a width of 1080 and a status bar of 63 give a container 1080 wide that fills
        // the parent's height and is pushed down by 63.
        mainLayout.layoutParams =
            RelativeLayout.LayoutParams(deviceDimensions.width, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                setMargins(0, statusBarHeight, 0, 0)
            }
        val assetLoader = AssetLoader(context, sdkInstance)
        val baseDirLocation = assetLoader.getHtmlAssetsPath(payload.campaignId)

        // The web view is added later on the UI thread, so the returned layout may still be empty
        // when createLayout returns.
        loadWebViewOnUiThread(mainLayout, baseDirLocation)

        attachListeners(mainLayout)

        return mainLayout
    }

    @Throws(ActivityNotAvailableException::class)
    private fun loadWebViewOnUiThread(mainLayout: ViewGroup, assetsPath: String) {
        InAppUserStore.getActivity().runOnUiThread { setUpWebView(assetsPath, mainLayout) }
    }

    @Throws(ActivityNotAvailableException::class)
    fun dismissInApp() {
        val currentView = view ?: return

        // The dismiss goes through InAppHelper as a DismissCommand with reason DISMISS, using the
        // current activity and the stored view.
        InAppHelper(InAppUserStore.getActivity(), sdkInstance).handleAction(currentView, DismissCommand(DismissReason.DISMISS), payload)
    }

    /**
     * Downloads remote assets for inapp-html, in form of map
     * @return true if download was fine, false if anything failed
     */
    private fun downloadAssets(): Boolean {
        // A campaign without an asset bundle needs no download and counts as success.
        payload.htmlAssets ?: return true

        val remoteAssets = payload.htmlAssets.assets

        val downloadCount = AssetLoader(context, sdkInstance).downloadRemoteAssets(payload.campaignId, remoteAssets)

        // Every asset must arrive. With 3 remote assets and 2 downloaded, an IMP_FILE_DWNLD_FLR
        // failure is logged and the in-app is not shown. An empty asset map gives 0 == 0 and
        // passes.
        if (downloadCount != remoteAssets.size) {
            logFailure(campaignPayload, "IMP_FILE_DWNLD_FLR", sdkInstance)

            sdkInstance.logger.log(1) {
                "$tag downloadAssets() : Assets download failed, cannot show inapp."
            }

            return false
        }

        return true
    }

    private fun setUpWebView(assetsPath: String, mainLayout: ViewGroup) {
        try {
            sdkInstance.logger.log {
                "$tag setUpWebView() : will create web view."
            }

            val webView = InAppWebView(InAppUserStore.getActivity())

            webView.id = ViewIds.generateViewId()

            val webViewSettings = webView.settings

            // JavaScript follows the SDK's in-app config; the other settings below are fixed.
            webViewSettings.javaScriptEnabled = SdkFeatures.getInAppConfig().isJavaScriptEnabled()

            webViewSettings.useWideViewPort = true

            webViewSettings.loadWithOverviewMode = true

            webViewSettings.displayZoomControls = false

            webViewSettings.domStorageEnabled = true

            // Lets the web view read the downloaded assets under the file base URL.
            webViewSettings.allowFileAccess = true

            val layoutParams = RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT
            )

            webView.webViewClient = InAppWebViewClient(payload)

            // Exposes JsBridge to page scripts under this name, so the HTML can call back into the
            // SDK.
            webView.addJavascriptInterface(JsBridge(InAppUserStore.getActivity(), payload, view, sdkInstance), "moengageInternal")

            // The base URL makes relative paths in the HTML resolve against the campaign's local
            // asset directory.
            webView.loadDataWithBaseURL(buildBaseUrl(assetsPath), payload.htmlContent, "text/html", "utf-8", null)

            webView.layoutParams = layoutParams

            // Transparent, so whatever lies behind the container shows through where the HTML
            // draws nothing.
            webView.setBackgroundColor(Color.TRANSPARENT)

            mainLayout.addView(webView)

        } catch (throwable: Throwable) {
            // Every failure is caught here, including a missing activity, because this runs inside
            // runOnUiThread with no caller to pass it to. It is logged, handed to the error
            // handler and flagged in the module cache.
            Logger.print(1, throwable) {
                "$tag createWebView() : "
            }
            InAppErrorHandler.handleError(throwable, payload, sdkInstance)
            InAppModuleRegistry.getCache(sdkInstance).updateWebViewSetupFailed(true)
        }
    }

    private fun buildBaseUrl(assetsPath: String): String {
        return "file://$assetsPath/"
    }

    private fun attachListeners(mainLayout: View) {
        sdkInstance.logger.log {
            "$tag handleBackPress() : "
        }

        // The container must be focusable and hold focus to receive key events through its
        // OnKeyListener.
        mainLayout.isClickable = true

        mainLayout.isFocusable = true

        mainLayout.isFocusableInTouchMode = true

        mainLayout.requestFocus()

        mainLayout.onFocusChangeListener =
            View.OnFocusChangeListener { v: View, hasFocus: Boolean ->
                sdkInstance.logger.log {
                    "$tag onFocusChanged() : ${v.id} : $hasFocus ${v.findFocus()?.id}"
                }
            }

        mainLayout.setOnKeyListener { v: View, keyCode: Int, event: KeyEvent ->
            try {
                sdkInstance.logger.log {
                    "$tag inAppView() : onKey() : $keyCode ${event.action}"
                }

                // Only ACTION_DOWN of the back key dismisses, so one press does not dismiss again
                // on ACTION_UP; returning true consumes the event.
                if (event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_BACK) {
                    sdkInstance.logger.log {
                        "$tag handleBackPress() : on back button pressed"
                    }
                    dismissInApp()
                    return@setOnKeyListener true
                }
            } catch (e: Exception) {
                // Errors from dismissInApp, such as a missing activity, are logged, and the key
                // then falls through as not handled.
                sdkInstance.logger.log(1, e) {
                    "$tag onKey() : "
                }
            }
            // Other keys, and back presses whose handling failed, return false so the system
            // handles them.
            false
        }
    }
}
