/*
 * Helper functions that turn campaign styling into Android view settings: percentage styles are
 * resolved against a container size through percentOf, borders and colours become GradientDrawable
 * radii and strokes, and positions become FrameLayout gravity. Other helpers store a shown
 * campaign's metadata in the module cache, remove a non-intrusive nudge from that cache, push
 * content into template actions, and draw drawable resources into bitmaps. The functions keep no
 * state of their own, and the cache is reached through the module registry for each SDK instance.
 */
package inapp.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import action.CampaignAction
import position.InAppPosition
import core.CampaignUtils
import core.InAppModuleRegistry
import core.InAppUserStore
import model.BasePayload
import model.Border
import model.CampaignPayload
import model.Color2
import model.Margin
import model.Spacing
import model.TemplatePayload
import inappaction.NudgeAction
import inappaction.TemplateAction
import meta.InAppConfigMeta
import meta.NudgeConfigMeta
import meta.TemplateConfigMeta
import enums.Orientation
import sdk.Dimension
import sdk.SdkInstance
import style.Style
import exception.UnsupportedPositionException

private val tag = "InApp_8.1.1_ViewEngineUtils"

/**
 * Only these four positions map to a gravity. Top and bottom are centred horizontally, and the
 * corner positions anchor to start or end. Any other position throws UnsupportedPositionException,
 * so callers such as applyLayoutGravity must pass one of the four.
 */
internal fun getLayoutGravityFromPosition(sdkInstance: SdkInstance, position: InAppPosition): Int {
    sdkInstance.logger.log {
        "$tag getLayoutGravityFromPosition(): will try to provide gravity for position: ${position}"
    }
    return when (position) {
        InAppPosition.TOP -> Gravity.TOP or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM -> Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        InAppPosition.BOTTOM_LEFT -> Gravity.BOTTOM or Gravity.START
        InAppPosition.BOTTOM_RIGHT -> Gravity.BOTTOM or Gravity.END
        else -> {
            throw UnsupportedPositionException("Unsupported InApp position: $position")
        }
    }.also { layoutGravity ->
        sdkInstance.logger.log {
            "$tag getLayoutGravityFromPosition(): layout gravity: $layoutGravity"
        }
    }
}

internal fun scaleBitmap(
    imageBitmap: Bitmap,
    bitmapDimension: Dimension
): Bitmap {
    // The result has exactly the given width and height, so the aspect ratio is kept only if the
    // dimension already keeps it. Filtering is on for smoother scaling.
    return Bitmap.createScaledBitmap(imageBitmap, bitmapDimension.width, bitmapDimension.height, true)
}

/**
 * Width is always a percentage of the view width. For example, a style width of 80.0 over a 1080
 * view gives 864.
 */
internal fun resolveDimensions(viewDimension: Dimension, style: Style): Dimension {
    return Dimension(
        percentOf(style.width, viewDimension.width),
        // -2 stands for wrap content
        if (style.height == -2.0) {
            -2
        } else {
            percentOf(style.height, viewDimension.height)
        }
    )
}

/**
 * Picks the cache entry by payload kind. A campaign payload with template type NON_INTRUSIVE gets
 * NudgeConfigMeta, which also carries the time to live. Other campaign payloads get
 * InAppConfigMeta, and template payloads are wrapped whole in TemplateConfigMeta. Any other
 * payload throws ClassCastException before the cache is touched.
 */
internal fun cacheCampaignMeta(sdkInstance: SdkInstance, payload: BasePayload) {
    val inAppCache = InAppModuleRegistry.getControllerForInstance(sdkInstance)
        .getModuleCache()

    val meta = if (payload is CampaignPayload) {
        if (payload.getTemplateType() == "NON_INTRUSIVE") {
            NudgeConfigMeta(
                sdkInstance.initConfig.appId,
                payload.getCampaignContext(),
                CampaignUtils.getInAppType(payload),
                payload.getCampaignId(),
                payload.getTimeToLive(),
                payload.getCampaignType(),
                payload.getTemplateType(),
                payload.getStat(),
                payload.getActions(),
                payload.getCampaignState()
            )
        } else {
            InAppConfigMeta(
                sdkInstance.initConfig.appId,
                payload.getCampaignContext(),
                CampaignUtils.getInAppType(payload),
                payload.getCampaignId(),
                payload.getCampaignType(),
                payload.getTemplateType(),
                payload.getStat(),
                payload.getActions(),
                payload.getCampaignState()
            )
        }
    } else if (payload is TemplatePayload) {
        TemplateConfigMeta(sdkInstance.initConfig.appId, payload)
    } else {
        throw ClassCastException("Can't convert provided CampaignPayload to InAppConfigMeta")
    }

    // The entry is stored together with the shared user cache from InAppUserStore.
    inAppCache.addCampaignMeta(meta, InAppUserStore.userCache)
}

internal fun removeNonIntrusiveNudgeFromCache(sdkInstance: SdkInstance, campaignPayload: BasePayload) {
    sdkInstance.logger.log { "$tag removeNonIntrusiveNudgeFromCache() : " }
    // Any other template type returns without touching the cache. Nudges are removed using their
    // time to live and campaign context.
    if (campaignPayload.getTemplateType() != "NON_INTRUSIVE") {
        return
    }
    CampaignUtils.removeNudgeFromCache(
        sdkInstance,
        (campaignPayload as CampaignPayload).getTimeToLive(),
        campaignPayload.getCampaignContext()
    )
}

internal fun applyContentToActions(
    actions: List<CampaignAction>,
    content: String
): List<CampaignAction> {
    // Changes the TemplateAction entries in place and returns the same list instance, not a copy.
    // Other action types pass through unchanged.
    actions.filterIsInstance<TemplateAction>().forEach {
        it.setContent(content)
    }
    return actions
}

internal fun setRoundedBackground(
    view: View,
    drawable: Drawable,
    templateType: String
) {
    view.background = drawable
    view.outlineProvider = ViewOutlineProvider.BACKGROUND
    // Clipping to the background outline makes the view's drawing follow the drawable's shape,
    // such as rounded corners from applyBorder.
    view.clipToOutline = true
}



/**
 * Finds first [NudgeAction] from List of actions
 *
 * @param actions to search [NudgeAction]
 * @return (Optional) NudgeAction if contained in actions, null otherwise
 */
internal fun findFirstNudgeAction(actions: List<CampaignAction>?): NudgeAction? {
    // getOrElse yields null when no NudgeAction is found, and a null list also gives null.
    return actions?.filterIsInstance<NudgeAction>()?.getOrElse(0) { null }
}

/**
 * Draws the resource drawable at its intrinsic size into a new ARGB_8888 bitmap. Returns null if
 * the resource gives no drawable or if anything throws, including createBitmap rejecting a
 * drawable whose intrinsic width or height is not positive.
 */
internal fun getBitmapFromResource(sdkInstance: SdkInstance, context: Context, resId: Int): Bitmap? {
    return try {
        sdkInstance.logger.log { "$tag generateBitmapFromRes(): will generate bitmap for resId: $resId" }
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        drawable.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
        val bitmap = Bitmap.createBitmap(
            drawable.intrinsicWidth,
            drawable.intrinsicHeight, Bitmap.Config.ARGB_8888
        )
        val canvas = Canvas(bitmap)
        drawable.draw(canvas)
        sdkInstance.logger.log { "$tag generateBitmapFromRes(): generated bitmap for resId: $resId" }
        bitmap
    } catch (e: Throwable) {
        sdkInstance.logger.log(1, e) { "$tag generateBitmapFromRes() : " }
        null
    }
}

internal fun createBorderDrawable(
    border: Border,
    densityScale: Float
): GradientDrawable {
    // A fresh GradientDrawable carries only the border settings, and no fill colour is set here.
    return applyBorder(border, GradientDrawable(), densityScale)
}


/**
 * Applies the radius and the stroke of [border] to [drawable]
 *
 * @param border to apply
 * @param drawable to apply the border to
 * @param densityScale to convert dp to pixel
 * @return GradientDrawable
 */
internal fun applyBorder(
    border: Border,
    drawable: GradientDrawable,
    densityScale: Float
): GradientDrawable {

    // Radius and width are in dp and are multiplied by densityScale. A zero radius or zero width
    // leaves the drawable's existing value. For example, radius 8.0 at scale 2.75 gives 22 px
    // corners, and width 1.5 at scale 2.0 gives a 3 px stroke; toInt truncates, so 1.2 at 2.0
    // gives 2.
    if (border.radius != 0.0) {
        drawable.cornerRadius = border.radius.toFloat() * densityScale
    }
    if (border.color != null && border.width != 0.0) {
        drawable.setStroke((border.width * densityScale).toInt(), toArgbColor(border.color))
    }
    return drawable
}

internal fun toArgbColor(color: Color2): Int {
    // Alpha arrives as a fraction and is rounded to the nearest 0–255 value, so 0.5 gives 255 ×
    // 0.5 + 0.5 = 128.5, which becomes 128. Red, green and blue are passed as they are.
    return Color.argb((255 * color.alpha + 0.5f).toInt(), color.red, color.green, color.blue)
}

internal fun applyVerticalGravity(layoutParams: LinearLayout.LayoutParams, parentOrientation: Orientation) {
    // Only a vertical parent gets horizontal centring. For a horizontal parent, the layout params
    // keep their existing gravity.
    if (Orientation.VERTICAL == parentOrientation) {
        layoutParams.gravity = Gravity.CENTER_HORIZONTAL
    }
}

internal fun applyLayoutGravity(
    sdkInstance: SdkInstance,
    layoutParams: FrameLayout.LayoutParams,
    inAppPosition: InAppPosition
) {
    layoutParams.gravity = getLayoutGravityFromPosition(sdkInstance, inAppPosition)
}

internal fun transformMargin(
    sdkInstance: SdkInstance,
    viewDimension: Dimension,
    margin: Margin
): Spacing {
    // Horizontal margins are percentages of the width and vertical ones of the height, and a zero
    // skips the computation. For example, left 5.0 with width 1080 gives 54, and top 2.0 with
    // height 2000 gives 40.
    return Spacing(
        left = if (margin.left == 0.0) 0 else percentOf(margin.left, viewDimension.width),
        right = if (margin.right == 0.0) 0 else percentOf(margin.right, viewDimension.width),
        top = if (margin.top == 0.0) 0 else percentOf(margin.top, viewDimension.height),
        bottom = if (margin.bottom == 0.0) 0 else percentOf(margin.bottom, viewDimension.height)
    ).also {
        sdkInstance.logger.log { "$tag transformMargin() : Margin: $it" }
    }
}

internal fun applyContainerPadding(extraPadding: Int, containerLayout: RelativeLayout) {
    // Adds extraPadding on all four sides on top of the existing padding, so each call adds it
    // again. Zero leaves the padding unchanged.
    if (extraPadding != 0) {
        val padding = Spacing(
            left = containerLayout.paddingLeft, right = containerLayout.paddingRight,
            top = containerLayout.paddingTop, bottom = containerLayout.paddingBottom
        )
        containerLayout.setPadding(
            padding.left + extraPadding,
            padding.top + extraPadding,
            padding.right + extraPadding,
            padding.bottom + extraPadding
        )
    }
}

/**
 * Returns [dimension] percent of [containerReference]
 */
internal fun percentOf(dimension: Double, containerReference: Int): Int {
    // Multiplies before dividing, then truncates toward zero, so 33.3 of 1000 gives 333.
    return (dimension * containerReference / 100).toInt()
}
