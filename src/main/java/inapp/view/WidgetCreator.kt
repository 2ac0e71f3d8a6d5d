/*
 * Builds a star rating widget for a campaign from the widget's style. The star count and icons
 * come from the custom rating component, and the size and margins are resolved against the device
 * dimensions. A GradientDrawable with the style's border becomes the clipped background. The
 * helpers in ViewEngineUtils do the percentage, margin, gravity and border work, using the
 * densityScale passed to the constructor.
 */
package inapp.view

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.widget.LinearLayout
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar
import model.CampaignPayload
import model.ViewCreationMeta
import model.Widget
import customrating.CustomRatingComponent
import enums.Orientation
import enums.RatingStarType
import sdk.Dimension
import sdk.SdkInstance
import style.CustomRatingStyle

/**
 * Responsible for creating and applying the style required for the [Widget]
 *
 * @param context to use for creating InApp
 * @param sdkInstance instance of the SDK
 * @param viewCreationMeta ViewCreationMeta
 * @param payload CampaignPayload
 * @param densityScale to convert dp to pixel
 */
internal class WidgetCreator(
    private val context: Context,
    private val sdkInstance: SdkInstance,
    private val viewCreationMeta: ViewCreationMeta,
    private val payload: CampaignPayload,
    private val densityScale: Float
) {

    private val tag = "InApp_8.1.1_WidgetCreator"

    /**
     * The style and component are cast to CustomRatingStyle and CustomRatingComponent, so the
     * widget must carry those types. The width is a percentage of the device width, while the
     * height is the style's dp height times densityScale rather than a percentage. For
     * NON_INTRUSIVE templates, toExclude.width is then subtracted. For example, 80.0 of 1080 gives
     * 864, minus 100 gives 764, and 40 dp at scale 2.5 gives 100 px.
     */
    fun createCustomRatingBar(
        widget: Widget,
        parentOrientation: Orientation,
        toExclude: Dimension
    ): MoECustomRatingBar? {
        sdkInstance.logger.log { "$tag createCustomRatingBar() : Will create rating widget: $widget" }
        val ratingBar = MoECustomRatingBar(context, RatingStarType.STAR).apply {
            // Turning off indicator mode lets the user change the rating by touch.
            this.setIsIndicator(false)
        }
        val customRatingStyle = widget.component.style as CustomRatingStyle
        ratingBar.apply {
            numStars = customRatingStyle.noOfStars
            // A step size of 1 limits ratings to whole stars.
            stepSize = 1F
            setRatingIcons((widget.component as CustomRatingComponent).customIcons)
        }

        val deviceDimension = viewCreationMeta.deviceDimensions
        val resolvedDimensions = resolveDimensions(
            deviceDimension,
            customRatingStyle
        )
        val calculatedHeight = (customRatingStyle.getHeightInDpf() * densityScale).toInt()
        val actualDimensions = Dimension(
            resolvedDimensions.width,
            calculatedHeight
        )
        if (payload.getTemplateType() == "NON_INTRUSIVE") {
            actualDimensions.width -= toExclude.width
        }

        sdkInstance.logger.log { "$tag createCustomRatingBar() : Campaign dimensions: $actualDimensions" }
        val layoutParams = LinearLayout.LayoutParams(
            actualDimensions.width,
            actualDimensions.height
        )
        applyVerticalGravity(layoutParams, parentOrientation)
        // Margins are percentages of the full device dimensions, not of the parent's size.
        val spacing = transformMargin(sdkInstance, viewCreationMeta.deviceDimensions, customRatingStyle.margin)
        layoutParams.setMargins(spacing.left, spacing.top, spacing.right, spacing.bottom)
        ratingBar.layoutParams = layoutParams

        // The background is set even when there is no border, so the bar always gets outline
        // clipping from setRoundedBackground.
        val background = GradientDrawable()
        if (customRatingStyle.border != null) {
            applyBorder(customRatingStyle.border, background, densityScale)
        }
        setRoundedBackground(ratingBar, background, payload.getTemplateType())
        sdkInstance.logger.log { "$tag createCustomRatingBar() : MoECustomRatingBar created successfully." }

        return ratingBar
    }
}
