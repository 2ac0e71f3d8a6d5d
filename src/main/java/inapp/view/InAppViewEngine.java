/*
 * Builds the Android view tree for one in-app campaign from its model of nested containers and
 * widgets. createView is the entry point. It asks createPrimaryContainer for a RelativeLayout
 * root, which wraps the first child container through createPopUpContainer. createContainer then
 * recurses over layout items into LinearLayouts and hands each widget to createWidget, which
 * dispatches on the widget type. The builders share mutable fields: primaryDimensions must be set
 * before any nested container is built, containerId marks the pop-up's inner container, and
 * containerView and inAppView serve later as the close-button anchor and the action root. Builder
 * failures are rethrown unchanged and caught only in createView, which logs them and returns null.
 */
package inapp.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.moengage.inapp.internal.widgets.ratingbar.MoECustomRatingBar;
import com.moengage.inapp.internal.widgets.ratingbar.MoERatingBar;

import fonts.FontLoader;

import core.ActionExecutor;
import core.ImageLoader;
import core.InAppUserStore;

import exceptions.ImageFetchException;
import exceptions.VideoFetchException;
import exceptions.ViewCreationException;

import inapp.DrawableIds;

import actions.Action;

import threading.MainThread;

import java.io.File;
import java.util.List;

import model.CampaignPayload;
import model.Container;
import model.LayoutItem;
import model.Margin;
import model.Padding;
import model.Spacing;
import model.ViewCreationMeta;
import model.Widget;
import model.WidgetContent;

import nudge.NudgeAction;

import rating.CustomRatingStyle;
import rating.RatingItem;

import types.ContainerType;
import types.ItemType;
import types.Orientation;
import types.Position;
import types.WidgetType;

import sdk.Dimension;
import sdk.SdkInstance;

import style.BaseStyle;
import style.ButtonStyle;
import style.CloseButtonStyle;
import style.ContainerStyle;
import style.ImageStyle;
import style.RatingStyle;
import style.TextStyle;

import utils.ImageUtils;
import utils.JsonUtils;

import assets.AssetLoader;

public class InAppViewEngine extends BaseInAppEngine {

    /**
     * Supplies the logger for every step and is handed to the asset loader, the factories and the
     * action executors.
     */
    public final SdkInstance sdkInstance;

    public final CampaignPayload campaign;

    /**
     * Builds the custom rating widget; createCustomRatingBar only attaches the change listener to
     * what this returns.
     */
    public final RatingBarFactory ratingBarFactory;

    /**
     * Handles video widgets, full-screen image sizing and wrapping, and the non-intrusive root
     * layout.
     */
    public final ContainerFactory mediaFactory;

    public final AssetLoader assetLoader;

    /**
     * Base for every percentage conversion: horizontal spacing is taken from its width and
     * vertical spacing from its height.
     */
    public final Dimension deviceDimensions;

    /**
     * Added to the root's top margin for POP_UP and FULL_SCREEN campaigns in
     * setPrimaryContainerDimensions.
     */
    public final int statusBarHeight;

    /**
     * Display density, used as the dp-to-pixel multiplier for borders, star size and the fixed
     * close-button sizes.
     */
    public final float density;

    /**
     * Id of the container placed directly inside the pop-up wrapper. createContainer compares
     * against it so that this container's margins and style are applied once, by the wrapper,
     * rather than twice.
     */
    public int containerId;

    /**
     * Border space, in pixels, taken by the primary container (twice its border width on each
     * axis). It is read by nested calls to getStyleDimensionsToExclude and by applyContainerStyle,
     * so it must be set before the pop-up container is built.
     */
    public Dimension primaryDimensions;

    /**
     * Pop-up wrapper view. Its id is the anchor for the close button's alignment rules in
     * setClosePosition.
     */
    public View containerView;

    /**
     * Root view returned by createView. Click and rating actions pass it to ActionExecutor as the
     * in-app view they act on.
     */
    public View inAppView;

    /**
     * The base class receives the application context, while the asset loader and the two
     * factories receive the caller's context. The factories are created last because they need
     * assetLoader and density.
     */
    public InAppViewEngine(Context context, SdkInstance sdkInstance,
                           CampaignPayload campaign, ViewCreationMeta viewCreationMeta) {
        super(context.getApplicationContext(), campaign, viewCreationMeta);
        this.sdkInstance = sdkInstance;
        this.campaign = campaign;
        assetLoader = new AssetLoader(context, sdkInstance);
        this.deviceDimensions = viewCreationMeta.deviceDimensions;
        this.statusBarHeight = viewCreationMeta.statusBarHeight;
        this.density = context.getResources().getDisplayMetrics().density;
        mediaFactory = new ContainerFactory(context, sdkInstance, viewCreationMeta,
                campaign, assetLoader, density);
        ratingBarFactory = new RatingBarFactory(context.getApplicationContext(), sdkInstance,
                viewCreationMeta, campaign, density);
    }

    /**
     * Returns the finished root view, or null when any step fails. Every throwable is caught here,
     * so callers only ever see null on failure, never an exception.
     */
    @Override
    public View createView() {
        try {

            sdkInstance.logger.log(() -> createInAppMessage());

            sdkInstance.logger.log(() -> deviceDimensionsMessage());

            // Everything below this call, including image downloads, runs synchronously inside it.
            inAppView = createPrimaryContainer(campaign.getPrimaryContainer());

            if (inAppView == null) {
                return null;
            }

            // Sets up focus and back-key handling on the root before it is returned, except for
            // NON_INTRUSIVE campaigns.
            handleBackPress(inAppView);

            sdkInstance.logger.log(() -> inAppCompleteMessage());

            final ContainerStyle primaryContainerStyle = (ContainerStyle) campaign
                    .getPrimaryContainer()
                    .style;

            // An entryAnimation of -1 means no entry animation is configured.
            if (primaryContainerStyle.animation != null &&
                    primaryContainerStyle.animation.entryAnimation != -1) {

                Animation animation = AnimationUtils.loadAnimation(getContext(),
                        primaryContainerStyle.animation
                                .entryAnimation);

                // Keeps the animation's last frame applied after it ends, so the view does not
                // jump back to its starting state.
                animation.setFillAfter(true);

                // Attaches the animation to the view instead of starting it at once.
                inAppView.setAnimation(animation);
            }

            // A clickable root consumes touches, so taps on empty areas of the in-app do not reach
            // the views beneath it.
            inAppView.setClickable(true);
            return inAppView;
        } catch (Throwable t) {
            sdkInstance.logger.logError(1, t, () -> createInAppErrorMessage());

            // Only three failure types are mapped to failure codes. UnsupportedOperationException
            // comes from the Glide availability checks, and ImageFetchException comes from missing
            // bitmap or GIF files. Other errors, such as ViewCreationException or
            // IllegalStateException, are only logged.
            if (t instanceof UnsupportedOperationException) {
                logFailure(campaign, "IMP_GIF_LIB_MIS", sdkInstance);
            } else if (t instanceof ImageFetchException) {
                logFailure(campaign, "IMP_IMG_FTH_FLR", sdkInstance);
            } else if (t instanceof VideoFetchException) {
                logFailure(campaign, "IMP_VDO_FTH_FLR", sdkInstance);
            }

            return null;
        }
    }

    /**
     * Builds the root RelativeLayout. Its children are the pop-up wrapper around the first
     * CONTAINER item and, optionally, the close button from the first WIDGET item. It then sizes
     * and styles the root, and any missing piece throws.
     */
    public final View createPrimaryContainer(Container container) {
        try {

            sdkInstance.logger.log(() -> primaryContainerStartMessage());

            final RelativeLayout containerLayout = new RelativeLayout(getContext());

            final ContainerStyle containerStyle = (ContainerStyle) container.style;

            // This call must come before createPopUpContainer. Nested createContainer calls read
            // primaryDimensions through getStyleDimensionsToExclude(container, false), and they
            // would fail if it were still null.
            primaryDimensions = getStyleDimensionsToExclude(container, true);

            // Containers get the offset 20000 and widgets 30000, so a container and a widget with
            // the same model id get different view ids, as long as ids stay below 10000.
            containerLayout.setId(container.id + 20000);

            // Only the first CONTAINER item is used; any later container items at this level are
            // ignored.
            LayoutItem layoutItem = findWidgetByType(container.items, ItemType.CONTAINER);

            if (layoutItem == null) {
                throw new IllegalStateException("Unexpected Widget type");
            }

            View containerView = createPopUpContainer((Container) layoutItem.value,
                    containerLayout);

            if (containerView == null) {
                throw new ViewCreationException("One of the container/widget creation wasn't " +
                        "successful cannot create view further");
            }

            this.containerView = containerView;

            containerLayout.addView(containerView);

            // Only the first WIDGET item is used, and it must be a close button. Any other type
            // aborts creation.
            layoutItem = findWidgetByType(container.items, ItemType.WIDGET);

            if (layoutItem == null) {
                throw new IllegalStateException("Unexpected Widget type");
            }

            Widget widget = (Widget) layoutItem.value;

            if (widget.type != WidgetType.CLOSE_BUTTON) {
                throw new IllegalStateException("Unexpected Widget type. Expected widget type is " +
                        "close button.");
            }

            Dimension primaryContainerDimensions = ViewEngineUtils.resolveDimensions(deviceDimensions,
                    containerStyle);

            sdkInstance.logger.log(() -> primaryContainerCampaignDimensionMessage(primaryContainerDimensions));

            // Measures the root with only the pop-up inside it, before the close button is added,
            // so the button does not affect the computed height.
            Dimension containerViewDimension = measureView(containerLayout);

            sdkInstance.logger.log(() -> primaryContainerComputedDimensionMessage(containerViewDimension));

            // The root is never shorter than its content. For example, a campaign height of 400 px
            // with a measured height of 520 px gives 520 px.
            primaryContainerDimensions.height = Math.max(primaryContainerDimensions.height,
                    containerViewDimension.height);

            if (widget.content.style.display) {
                // The close-button height is capped by this final root height.
                View closeButton = createCloseButton(widget, primaryContainerDimensions);

                // Positioning needs containerView's id, which was stored above, so this must run
                // after createPopUpContainer.
                setClosePosition(closeButton, (CloseButtonStyle) widget.content.style);

                containerLayout.addView(closeButton);
            }

            setPrimaryContainerDimensions(container, primaryContainerDimensions, containerLayout);

            // isPrimaryContainer is true, so a background image here takes the full resolved
            // height.
            applyContainerStyle(containerLayout, containerStyle,
                    primaryContainerDimensions, true, primaryDimensions);

            // Clips the children to the background outline, so content does not spill past rounded
            // corners.
            containerLayout.setClipToOutline(true);

            sdkInstance.logger.log(() -> primaryContainerDoneMessage());

            return containerLayout;
        } catch (Throwable t) {
            // Rethrows the original throwable unchanged, checked or not, so createView can still
            // tell the exception types apart.
            throw sneakyThrow(t);
        }
    }

    /**
     * Wraps the container built by createContainer in a RelativeLayout. The wrapper carries the
     * container's margins and background, and it is centred inside the root.
     */
    public final View createPopUpContainer(Container container, RelativeLayout parentLayout) {
        try {
            final RelativeLayout fullWidthContainer = new RelativeLayout(getContext());

            // Must be set before createContainer, so the recursive call recognises this container
            // and skips its own margins, padding and style.
            containerId = container.id;

            final View popUpContainer = createContainer(container, parentLayout);

            if (popUpContainer == null) {
                throw new ViewCreationException("One of the container/widget creation wasn't " +
                        "successful cannot create view further");
            }

            // RelativeLayout params are required here, because centerView and setMarginsFromStyle
            // cast to that type.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            setMarginsFromStyle(layoutParams, container.style);

            fullWidthContainer.setLayoutParams(layoutParams);

            Dimension dimensions = ViewEngineUtils.resolveDimensions(deviceDimensions,
                    container.style);

            Dimension measuredView = measureView(popUpContainer);

            // Width comes from the campaign and height from the measured content, because content
            // can be taller than the campaign height.
            Dimension popUpDimensions = new Dimension(
                    dimensions.width,
                    measuredView.height
            );

            sdkInstance.logger.log(() -> popUpDimensionsMessage(popUpDimensions));

            // With isPrimaryContainer false, a background image's height is reduced by the primary
            // container's border space.
            applyContainerStyle(fullWidthContainer,
                    (ContainerStyle) container.style,
                    popUpDimensions,
                    false,
                    primaryDimensions
            );

            fullWidthContainer.addView(popUpContainer);

            centerView(fullWidthContainer, campaign.getPosition());

            // containerView.getId() returns this fixed id, and the close button's ALIGN_* rules
            // refer to it.
            fullWidthContainer.setId(12345);
            return fullWidthContainer;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Recursively turns a container into a LinearLayout. Items whose style has display false are
     * skipped. Widgets go through createWidget and child containers through this method, and any
     * null child aborts the whole build.
     */
    public final View createContainer(Container container, RelativeLayout parentLayout) {
        try {
            final LinearLayout containerLayout = new LinearLayout(getContext());
            switch (container.orientation) {
                case VERTICAL:
                    containerLayout.setOrientation(LinearLayout.VERTICAL);
                    break;
                case HORIZONTAL:
                    containerLayout.setOrientation(LinearLayout.HORIZONTAL);
                    // Horizontal rows centre their children horizontally; vertical columns keep
                    // the default gravity.
                    containerLayout.setGravity(Gravity.CENTER_HORIZONTAL);
                    break;
            }

            View view = null;

            for (LayoutItem layoutItem : container.items) {
                switch (layoutItem.type) {
                    case WIDGET:
                        final Widget widget = (Widget) layoutItem.value;
                        if (widget.content.style.display) {
                            // The exclusion passed down is this container's border space plus the
                            // primary container's. NON_INTRUSIVE widgets subtract it from their
                            // width.
                            view = createWidget(widget, container.orientation,
                                    parentLayout, getStyleDimensionsToExclude(container, false));
                        } else {
                            sdkInstance.logger.log(() -> widgetDisabledMessage(widget));
                            // continue skips the null check and addView, so a hidden item leaves
                            // no gap in the layout.
                            continue;
                        }
                        break;
                    case CONTAINER:
                        final Container childContainer = (Container) layoutItem.value;
                        if (childContainer.style.display) {
                            view = createContainer(childContainer, parentLayout);
                        } else {
                            sdkInstance.logger.log(() -> containerDisabledMessage(childContainer));
                            continue;
                        }
                        break;
                    default:
                        break;
                }

                if (view == null) {
                    throw new ViewCreationException("One of the container/widget creation wasn't " +
                            "successful cannot create view further");
                }

                containerLayout.addView(view);
            }

            sdkInstance.logger.log(() -> containerMessage(container));

            // Always installs new RelativeLayout.LayoutParams, which the cast below relies on.
            setViewDimensionsPopUp(containerLayout, container.style);

            // For the pop-up's own container, this block is skipped: createPopUpContainer applies
            // that container's margins to the wrapper and its background through
            // applyContainerStyle.
            if (containerId != container.id) {
                final RelativeLayout.LayoutParams containerLayoutParams = (RelativeLayout
                        .LayoutParams) containerLayout.getLayoutParams();

                setMarginsFromStyle(containerLayoutParams, container.style);

                containerLayout.setLayoutParams(containerLayoutParams);

                final Padding padding = transformPadding(container.style.padding);

                containerLayout.setPadding(padding.left, padding.top, padding.right,
                        padding.bottom);

                styleContainer(containerLayout, (ContainerStyle) container.style);
            }

            containerLayout.setId(container.id + 20000);
            return containerLayout;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds a single widget view by type. It then gives the view a widget-based id, makes it
     * clickable and attaches the widget's actions. An unknown type, or a builder that returns
     * null, throws ViewCreationException.
     */
    public final View createWidget(Widget widget, Orientation gravity, RelativeLayout parentContainer,
                                   Dimension styleDimensionsToExclude) {
        try {

            sdkInstance.logger.log(() -> createWidgetMessage(widget));

            View view = null;
            switch (widget.type) {
                case TEXT:
                case FEEDBACK_TEXT:
                    view = createTextView(widget, gravity, styleDimensionsToExclude);
                    break;
                case IMAGE:
                    view = createImageView(widget, gravity, parentContainer, styleDimensionsToExclude);
                    break;
                case BUTTON:
                    view = createButton(widget, gravity, styleDimensionsToExclude);
                    break;
                case RATING:
                    view = createRatingBar(widget, gravity, styleDimensionsToExclude);
                    break;
                case VIDEO:
                    view = mediaFactory.createVideoView(widget, gravity, parentContainer,
                            styleDimensionsToExclude);
                    break;
                case CUSTOM_RATING:
                    view = createCustomRatingBar(widget, gravity, styleDimensionsToExclude);
                    break;
                default:
                    break;
            }

            if (view == null) {
                throw new ViewCreationException("View type not recognised. Type "
                        + widget.type);
            }

            // Uses the widget id with the 30000 offset, which keeps widget ids apart from the
            // 20000-offset container ids.
            view.setId(widget.id + 30000);
            view.setClickable(true);

            addAction(view, widget.actions);
            return view;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Builds the close button as a fixed-size ImageView. The icon comes from the asset loader, or
     * from the placeholder drawable when no bitmap is available. Its size does not depend on the
     * campaign style.
     */
    public final View createCloseButton(Widget widget, Dimension availableDimensions) {
        sdkInstance.logger.log(() -> closeButtonMessage(widget));
        Bitmap bitmap = assetLoader.getBitmap(getContext(), widget.content.value,
                this.campaign.getCampaignId());

        if (bitmap == null) {
            bitmap = BitmapFactory.decodeResource(getContext().getResources(),
                    DrawableIds.placeholder);
        }

        ImageView imageView = new ImageView(getContext());

        // The box is 42 dp square, with a 24 dp icon and 6 dp padding. At density 2.0 this gives
        // an 84 px box, a 48 px icon and 12 px padding. setClosePosition offsets the button by 21
        // dp, half of this size, so both numbers must change together.
        int buttonSize = (int) (density * 42.0f);

        // The height is capped by the root's height, so a very short root does not get a taller
        // button.
        Dimension dimensions = new Dimension(buttonSize,
                Math.min(buttonSize, availableDimensions.height));

        int imageSize = (int) (density * 24.0f);

        Bitmap scaledAgainstContextDensity = ViewEngineUtils.scaleBitmap(
                bitmap,
                new Dimension(imageSize, imageSize));

        imageView.setImageBitmap(scaledAgainstContextDensity);

        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(
                dimensions.width, dimensions.height);

        int paddingInPx = (int) (density * 6.0f);
        Padding padding = new Padding(paddingInPx, paddingInPx,
                paddingInPx, paddingInPx);

        imageView.setPadding(padding.left,
                padding.top, padding.right, padding.bottom);

        imageView.setLayoutParams(closeButtonLayoutParams);

        imageView.setClickable(true);

        // The close button gets its click actions here, because createPrimaryContainer adds it
        // directly and does not go through createWidget.
        addAction(imageView, widget.actions);

        return imageView;
    }

    /**
     * Builds a Button sized from the campaign style. The height is raised to the style's minimum
     * height when the measured content is shorter than that minimum. The width is reduced for
     * NON_INTRUSIVE campaigns, or replaced with MATCH_PARENT when the primary style has a type.
     */
    public final Button createButton(Widget widget, Orientation gravity, Dimension toExclude) {
        sdkInstance.logger.log(() -> buttonCreationMessage(widget));

        Button button = new Button(getContext());

        setTextContent(button, widget.content);

        final ButtonStyle buttonStyle = (ButtonStyle) widget.content.style;

        sdkInstance.logger.log(() -> buttonStyleMessage(buttonStyle));

        button.setTextSize(buttonStyle.text.size);

        if (buttonStyle.text.color != null) {
            button.setTextColor(ViewEngineUtils.toArgbColor(buttonStyle.text.color));
        }

        // getIdentifier returns 0 when the app has no font resource with this name, so the button
        // keeps its default typeface.
        int id = getContext().getResources().getIdentifier(buttonStyle.text.fontName, "font",
                getContext().getPackageName());

        if (id > 0) {
            button.setTypeface(FontLoader.load(getContext(), id));
        }

        Dimension buttonDimension = ViewEngineUtils.resolveDimensions(
                deviceDimensions,
                widget.content.style);

        sdkInstance.logger.log(() -> buttonCampaignDimensionMessage(buttonDimension));

        Padding padding = transformPadding(buttonStyle.padding);

        sdkInstance.logger.log(() -> buttonPaddingMessage(padding));

        button.setPadding(padding.left, padding.top,
                padding.right, padding.bottom);

        // Measured after the text and padding are set, so the height reflects both.
        Dimension calculatedDimension = measureView(button);

        sdkInstance.logger.log(() -> buttonCalculatedDimensionMessage(calculatedDimension));

        int minHeight = dpToPx(buttonStyle.minHeight);

        sdkInstance.logger.log(() -> buttonMinHeightMessage(minHeight));

        // When the minimum exceeds the measured height, it replaces the resolved height even if
        // that height was larger. For example, a 48 dp minimum at density 2 is 96 px; with a
        // measured height of 90 px, the height becomes 96 px.
        if (minHeight > calculatedDimension.height) {
            buttonDimension.height = minHeight;
        }

        // Removes the border space of the enclosing containers, so the button fits inside their
        // borders.
        if (campaign.getDisplayType().equals("NON_INTRUSIVE")) {
            buttonDimension.width -= toExclude.width;
        }

        sdkInstance.logger.log(() -> buttonFinalDimensionMessage(buttonDimension));

        LinearLayout.LayoutParams buttonLayoutParams;
        // Typed primary containers stretch buttons to the parent width and ignore the campaign
        // width.
        if (getPrimaryStyle().type != null) {
            buttonLayoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    buttonDimension.height);
        } else {
            buttonLayoutParams = new LinearLayout.LayoutParams(
                    buttonDimension.width,
                    buttonDimension.height);
        }

        ViewEngineUtils.applyVerticalGravity(buttonLayoutParams, gravity);

        Padding margin = ViewEngineUtils.transformMargin(
                sdkInstance,
                deviceDimensions,
                buttonStyle.margin);

        buttonLayoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        button.setLayoutParams(buttonLayoutParams);

        GradientDrawable gradientDrawable = new GradientDrawable();

        if (buttonStyle.background != null) {
            if (buttonStyle.background.color != null) {
                gradientDrawable.setColor(ViewEngineUtils.toArgbColor(buttonStyle.background.color));
            }
        }

        if (buttonStyle.border != null) {
            ViewEngineUtils.applyBorder(buttonStyle.border, gradientDrawable, density);
        }

        // The drawable carries the background colour and border; the display type is passed along
        // with it.
        ViewEngineUtils.setRoundedBackground(button, gradientDrawable, campaign.getDisplayType());

        button.setGravity(Gravity.CENTER);

        return button;
    }

    /**
     * Builds a TextView whose width comes from the campaign style and whose height always wraps
     * its content. Text is centred except for non-feedback text in NON_INTRUSIVE campaigns, and
     * line count is capped when maxLines is set.
     */
    public final TextView createTextView(Widget widget, Orientation gravity, Dimension toExclude) {
        sdkInstance.logger.log(() -> textWidgetMessage(widget));

        TextView textView = new TextView(getContext());

        setTextContent(textView, widget.content);

        final TextStyle textStyle = (TextStyle) widget.content.style;

        textView.setTextSize(textStyle.text.size);

        if (textStyle.text.color != null) {
            textView.setTextColor(ViewEngineUtils.toArgbColor(textStyle.text.color));
        }

        int id = getContext().getResources().getIdentifier(textStyle.text.fontName, "font",
                getContext().getPackageName());

        if (id > 0) {
            textView.setTypeface(FontLoader.load(getContext(), id));
        }

        Dimension textWidgetDimension = ViewEngineUtils.resolveDimensions(
                deviceDimensions,
                widget.content.style);

        if (campaign.getDisplayType().equals("NON_INTRUSIVE")) {
            textWidgetDimension.width -= toExclude.width;
        }

        sdkInstance.logger.log(() -> textCampaignDimensionMessage(textWidgetDimension));

        // Replaces the campaign height, so long text can grow the view instead of being clipped.
        textWidgetDimension.height = ViewGroup.LayoutParams.WRAP_CONTENT;

        Padding padding = transformPadding(textStyle.padding);

        sdkInstance.logger.log(() -> textPaddingMessage(padding));

        textView.setPadding(padding.left, padding.top,
                padding.right, padding.bottom);

        sdkInstance.logger.log(() -> textFinalDimensionMessage(textWidgetDimension));

        LinearLayout.LayoutParams textWidgetLayoutParams = new LinearLayout.LayoutParams(
                textWidgetDimension.width,
                textWidgetDimension.height);

        ViewEngineUtils.applyVerticalGravity(textWidgetLayoutParams, gravity);

        Padding margin = ViewEngineUtils.transformMargin(
                sdkInstance,
                deviceDimensions,
                textStyle.margin);

        textWidgetLayoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        textView.setLayoutParams(textWidgetLayoutParams);

        GradientDrawable gradientDrawable = new GradientDrawable();

        if (textStyle.background != null) {
            if (textStyle.background.color != null) {
                gradientDrawable.setColor(ViewEngineUtils.toArgbColor(textStyle.background.color));
            }
        }

        if (textStyle.border != null) {
            ViewEngineUtils.applyBorder(textStyle.border, gradientDrawable, density);
        }

        ViewEngineUtils.setRoundedBackground(textView, gradientDrawable, campaign.getDisplayType());

        // Text widgets in NON_INTRUSIVE campaigns keep their default alignment; feedback text is
        // always centred.
        if (!campaign.getDisplayType().equals("NON_INTRUSIVE") || widget.type == WidgetType.FEEDBACK_TEXT)
            textView.setGravity(Gravity.CENTER);

        textView.setVisibility(textStyle.visibility.getVisibility());

        // A maxLines of -1 means unlimited lines. Any other value truncates the overflow with a
        // trailing ellipsis.
        if (textStyle.maxLines != -1) {
            textView.setMaxLines(textStyle.maxLines);
            textView.setEllipsize(TextUtils.TruncateAt.END);
        }

        return textView;
    }

    /**
     * Shared by buttons and text views. setAllCaps(false) stops themed buttons from upper-casing
     * the campaign text.
     */
    public final void setTextContent(TextView textView, WidgetContent content) {
        textView.setText(content.value);

        textView.setAllCaps(false);
    }

    /**
     * Builds an image or GIF widget inside a wrapper group. The wrapper carries margins, gravity
     * and the border, while the ImageView carries padding. A GIF in a typed primary container is
     * treated as full screen and wrapped through mediaFactory.
     */
    public final View createImageView(Widget widget, Orientation gravity, RelativeLayout parentContainer,
                                      Dimension styleDimensionsToExclude) {
        sdkInstance.logger.log(() -> imageViewMessage(widget));

        boolean isGif = ImageUtils.isGifUrl(widget.content.value);

        // The check runs for static images too, so a missing Glide aborts every image widget.
        // createView maps the exception to a failure code.
        if (!JsonUtils.isGlideAvailable()) {
            sdkInstance.logger.logWarning(2, () -> imageGifDependencyMessage());

            throw new UnsupportedOperationException("Library support not found: Image and gif " +
                    "require Glide library.");
        }

        ImageView imageView = new ImageView(getContext());

        final ImageStyle imageStyle = (ImageStyle) widget.content.style;

        final ContainerStyle containerStyle = getPrimaryStyle();

        // Only GIFs inside a primary container with a type count as full-screen images; static
        // images never do.
        boolean isFullScreenImage = isGif && containerStyle.type != null;

        Dimension imageDimensions = isFullScreenImage
                ? ViewEngineUtils.resolveDimensions(deviceDimensions, containerStyle)
                : ViewEngineUtils.resolveDimensions(deviceDimensions, imageStyle);

        sdkInstance.logger.log(() -> imageCampaignDimensionMessage(imageDimensions));

        // A FULLSCREEN primary container replaces both dimensions with the full-screen size,
        // whatever the source of the dimensions above.
        if (containerStyle.type == ContainerType.FULLSCREEN) {
            Dimension fullScreenDimensions = mediaFactory.getFullscreenDimension(containerStyle);
            sdkInstance.logger.log(() -> fullscreenDimensionMessage(fullScreenDimensions));
            imageDimensions.width = fullScreenDimensions.width;
            imageDimensions.height = fullScreenDimensions.height;
        }

        // Both loaders rewrite imageDimensions.height in place and set layout params on imageView.
        // The branch below reads those params.
        if (isGif) {
            loadGif(imageView, isFullScreenImage, widget, imageStyle, imageDimensions);
        } else {
            loadBitmap(imageView, widget, imageDimensions);
        }

        ViewGroup containerForImageGif;
        LinearLayout.LayoutParams layoutParams;
        // Full-screen GIFs use the resolved dimensions and a layout weight of 0.9. Other images
        // copy the layout params the loader just set on the ImageView.
        if (isFullScreenImage) {
            containerForImageGif = mediaFactory.wrapWithGroup(parentContainer, imageView,
                    imageStyle, containerStyle.type);
            layoutParams = new LinearLayout.LayoutParams(
                    imageDimensions.width, imageDimensions.height);
            layoutParams.weight = 0.9f;
        } else {
            containerForImageGif = new LinearLayout(getContext());
            layoutParams = new LinearLayout.LayoutParams(
                    imageView.getLayoutParams().width, imageView.getLayoutParams().height);
            containerForImageGif.addView(imageView);
            sdkInstance.logger.log(() -> widgetCreationCompletedMessage(widget));
        }

        Padding margin = ViewEngineUtils.transformMargin(
                sdkInstance,
                deviceDimensions,
                imageStyle.margin);

        layoutParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);
        layoutParams.leftMargin = margin.left;
        layoutParams.rightMargin = margin.right;
        layoutParams.topMargin = margin.top;
        layoutParams.bottomMargin = margin.bottom;

        ViewEngineUtils.applyVerticalGravity(layoutParams, gravity);

        containerForImageGif.setLayoutParams(layoutParams);

        // The border width is added to each padding side, so the image sits inside the border
        // drawn on the wrapper. For example, a 2 dp border at density 3 is 6 px; added to 10 px of
        // left padding, it gives 16 px.
        int padding = imageStyle.border != null ?
                (dpToPx(imageStyle.border.width)) :
                0;

        if (imageStyle.border != null) {
            GradientDrawable drawable = ViewEngineUtils.createBorderDrawable(imageStyle.border,
                    density);

            ViewEngineUtils.setRoundedBackground(containerForImageGif, drawable,
                    campaign.getDisplayType());
        }

        final Padding encloseImageInBorderPadding = transformPadding(imageStyle.padding);

        sdkInstance.logger.log(() -> imagePaddingMessage(encloseImageInBorderPadding));

        imageView.setPadding(encloseImageInBorderPadding.left + padding,
                encloseImageInBorderPadding.top + padding,
                encloseImageInBorderPadding.right + padding,
                encloseImageInBorderPadding.bottom + padding);

        sdkInstance.logger.log(() -> widgetCreationDoneMessage(widget));
        return containerForImageGif;
    }

    /**
     * Builds the rating bar widget from the style: star count, half or whole steps, and colour.
     * Its height is starSize in dp, and its width is the resolved width minus the exclusion for
     * NON_INTRUSIVE campaigns.
     */
    public final MoERatingBar createRatingBar(Widget widget, Orientation gravity,
                                              Dimension styleDimensionsToExclude) {
        sdkInstance.logger.log(() -> ratingBarCreationMessage(widget));

        final MoERatingBar moeRatingBar = new MoERatingBar(getContext());

        // Not an indicator, so the user can change the rating.
        moeRatingBar.setIsIndicator(false);

        RatingStyle ratingBarStyle = (RatingStyle) widget.content.style;

        moeRatingBar.setNumStars(ratingBarStyle.numStars);

        if (ratingBarStyle.halfStep) {
            moeRatingBar.setStepSize(0.5f);
        } else {
            moeRatingBar.setStepSize(1.0f);
        }

        moeRatingBar.setColor(ViewEngineUtils.toArgbColor(ratingBarStyle.color));

        Dimension viewDimensions =
                ViewEngineUtils.resolveDimensions(deviceDimensions, ratingBarStyle);

        // Star size is scaled by density. For example, a 32 dp star at density 2.5 gives an 80 px
        // tall bar.
        Dimension ratingDimensions =
                new Dimension(
                        viewDimensions.width,
                        (int) (ratingBarStyle.starSize * density));

        if (campaign.getDisplayType().equals("NON_INTRUSIVE")) {
            ratingDimensions.width -= styleDimensionsToExclude.width;
        }

        sdkInstance.logger.log(() -> ratingBarCampaignDimensionMessage(ratingDimensions));

        LinearLayout.LayoutParams ratingBarParams = new LinearLayout.LayoutParams(
                ratingDimensions.width,
                ratingDimensions.height);

        ViewEngineUtils.applyVerticalGravity(ratingBarParams, gravity);

        Padding margin = ViewEngineUtils.transformMargin(
                sdkInstance,
                deviceDimensions,
                ratingBarStyle.margin);

        ratingBarParams.setMargins(margin.left, margin.top, margin.right, margin.bottom);

        moeRatingBar.setLayoutParams(ratingBarParams);

        GradientDrawable gradientDrawable = new GradientDrawable();

        if (ratingBarStyle.border != null) {
            ViewEngineUtils.applyBorder(
                    ratingBarStyle.border,
                    gradientDrawable,
                    density);
        }

        ViewEngineUtils.setRoundedBackground(moeRatingBar, gradientDrawable, campaign.getDisplayType());
        return moeRatingBar;
    }

    /**
     * Gets the view from ratingBarFactory and routes its rating changes to onRatingChanged, along
     * with the widget and its custom style.
     */
    public final MoECustomRatingBar createCustomRatingBar(Widget customRatingWidget, Orientation gravity,
                                                          Dimension styleDimensionsToExclude) {
        sdkInstance.logger.log(() -> customRatingBarMessage(customRatingWidget));

        MoECustomRatingBar customRatingBar = ratingBarFactory
                .createCustomRatingBar(customRatingWidget, gravity, styleDimensionsToExclude);

        CustomRatingStyle ratingStyle = (CustomRatingStyle) customRatingWidget.content.style;
        customRatingBar.setOnRatingBarChangeListener((ratingBar, newRating, fromUser) -> {
            onRatingChanged(customRatingWidget, ratingStyle, ratingBar, newRating, fromUser);
        });

        sdkInstance.logger.log(() -> customRatingBarCreatedMessage());
        return customRatingBar;
    }

    /**
     * Handles one rating change. It finds the widget's first nudge action and the rating item for
     * the new value, copies the item's content into that action's actions, and executes them
     * against inAppView. Every failure is logged and swallowed, so a rating change never
     * propagates an exception.
     */
    private void onRatingChanged(Widget customRatingWidget, CustomRatingStyle customRatingStyle,
                                 RatingBar ratingBar, float newRating, boolean isDragged) {
        try {
            sdkInstance.logger.log(() -> ratingChangedMessage(newRating));
            NudgeAction ratingChangeAction =
                    ViewEngineUtils.findFirstNudgeAction(customRatingWidget.actions);
            if (ratingChangeAction == null) {
                sdkInstance.logger.log(() -> ratingChangeActionNullMessage());
                return;
            }
            // The rating is truncated to an int key, so 3.5 looks up the item for 3. A null item
            // stops here with a warning.
            final RatingItem ratingItem = customRatingStyle.getRatingItems().get((int) newRating);
            if (ratingItem == null) {
                sdkInstance.logger.logWarning(1, () -> ratingIconNotFoundMessage(newRating));
                return;
            }
            // Runs before the activity check, so the actions receive the content even when no
            // activity is available to execute them.
            ViewEngineUtils.applyContentToActions(ratingChangeAction.getActions(),
                    ratingItem.getContent());

            // The activity is read at change time rather than creation time, so a later activity
            // can run the actions.
            final Activity currentActivity = InAppUserStore.instance.getCurrentActivity();
            if (currentActivity == null) {
                sdkInstance.logger.log(() -> activityNullMessage());
                return;
            }
            final ActionExecutor actionExecutor = new ActionExecutor(currentActivity, sdkInstance);
            actionExecutor.execute(inAppView, ratingChangeAction, campaign);
        } catch (Throwable t) {
            sdkInstance.logger.logError(1, t, () -> customRatingBarErrorMessage());
        }
    }

    /**
     * Every size decision that depends on the primary container's type goes through here. It
     * throws when the campaign has no primary container.
     */
    public final ContainerStyle getPrimaryStyle() {
        if (campaign.getPrimaryContainer() == null) {
            throw new IllegalStateException("no primary container found");
        }
        return (ContainerStyle) campaign.getPrimaryContainer().style;
    }

    /**
     * Applies a container's background to a RelativeLayout. This covers border padding, an
     * optional background image or GIF, and a drawable with colour and border. A null background
     * skips everything, including the border.
     */
    public final void applyContainerStyle(RelativeLayout container, ContainerStyle containerStyle,
                                          Dimension dimensions, Boolean isPrimaryContainer,
                                          Dimension primaryDimensions) {
        try {
            sdkInstance.logger.log(() -> styleContainerStartMessage());

            if (containerStyle.background == null) {
                return;
            }

            int borderWidth = 0;
            int borderRadius = 0;

            if (containerStyle.border != null) {
                // Border width is scaled from dp by density, but the radius is passed on unscaled.
                borderWidth = (int) (containerStyle.border.width * density);
                borderRadius = (int) containerStyle.border.radius;
            }

            final int loggedBorderWidth = borderWidth;
            final int loggedBorderRadius = borderRadius;

            sdkInstance.logger.log(() -> containerStyleMessage(loggedBorderWidth, loggedBorderRadius));

            ViewEngineUtils.applyContainerPadding(
                    borderWidth,
                    container);

            if (containerStyle.background.imageUrl != null) {
                sdkInstance.logger.log(() -> backgroundContentMessage());

                if (!JsonUtils.isGlideAvailable()) {
                    sdkInstance.logger.logWarning(2, () -> gifDependencyMessage());
                    throw new UnsupportedOperationException("Library support not found: Image and gif " +
                            "require Glide library.");
                }

                final ImageView backgroundImage = new ImageView(getContext());

                final RelativeLayout.LayoutParams backgroundImageLayoutParams;
                if (getPrimaryStyle().type != null) {
                    backgroundImageLayoutParams = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    mediaFactory.setFullscreenImage(containerStyle, backgroundImage);
                } else {
                    // A non-primary background is reduced by the primary container's border space
                    // on both axes. For example, a 900×600 wrapper with 8×8 exclusion gets an
                    // 892×592 image.
                    int containerHeight = isPrimaryContainer ? dimensions.height
                            : dimensions.height - primaryDimensions.height;
                    backgroundImageLayoutParams = new RelativeLayout.LayoutParams(
                            dimensions.width - primaryDimensions.width,
                            containerHeight);
                }

                backgroundImage.setLayoutParams(backgroundImageLayoutParams);
                backgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);

                if (ImageUtils.isGifUrl(containerStyle.background.imageUrl)) {
                    File imageFile = assetLoader.getGifFile(containerStyle.background.imageUrl,
                            campaign.getCampaignId());

                    // A missing GIF or bitmap throws ImageFetchException, which createView maps to
                    // its image-fetch failure code.
                    if (imageFile == null || !imageFile.exists()) {
                        throw new ImageFetchException("Gif Download failure");
                    }

                    ImageLoader.load(getContext(), sdkInstance, borderRadius, imageFile,
                            backgroundImage, true);
                } else {
                    Bitmap bitmap = assetLoader.getBitmap(getContext(), containerStyle.background.imageUrl,
                            campaign.getCampaignId());

                    if (bitmap == null) {
                        throw new ImageFetchException("Image Download failure");
                    }

                    ImageLoader.load(getContext(), sdkInstance, borderRadius, bitmap, backgroundImage,
                            false);
                }

                // Inserting at index 0 draws the image behind every other child of the container.
                container.addView(backgroundImage, 0);
            }

            GradientDrawable gradientDrawable = new GradientDrawable();

            if (containerStyle.background.color != null) {
                gradientDrawable.setColor(ViewEngineUtils.toArgbColor(containerStyle.background.color));
            }

            if (containerStyle.border != null) {
                ViewEngineUtils.applyBorder(
                        containerStyle.border,
                        gradientDrawable,
                        density);
            }

            ViewEngineUtils.setRoundedBackground(
                    container,
                    gradientDrawable,
                    campaign.getDisplayType());

        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Styles nested LinearLayout containers. Without a border, the background is a plain colour.
     * With a border, a border drawable replaces that colour and carries the colour itself.
     */
    public final void styleContainer(LinearLayout container, ContainerStyle style) {
        if (style.background != null) {
            if (style.background.color != null) {
                container.setBackgroundColor(
                        ViewEngineUtils.toArgbColor(style.background.color));
            }
        }

        if (style.border != null) {
            GradientDrawable drawable = ViewEngineUtils.createBorderDrawable(style.border,
                    density);

            if (style.background != null) {
                if (style.background.color != null) {
                    drawable.setColor(ViewEngineUtils.toArgbColor(style.background.color));
                }
            }

            ViewEngineUtils.setRoundedBackground(container, drawable, campaign.getDisplayType());
        }
    }

    /**
     * Returns the first item of the given type in list order, or null when none matches, including
     * for an empty list.
     */
    public final LayoutItem findWidgetByType(List<LayoutItem> items, ItemType type) {

        for (LayoutItem item : items) {
            if (item.type == type) {
                return item;
            }
        }

        return null;
    }

    /**
     * Gives the root view focus and a key listener, so the back key closes the in-app.
     * NON_INTRUSIVE campaigns skip this, so they never take focus from the host screen.
     */
    public final void handleBackPress(View inAppView) {
        sdkInstance.logger.log(() -> backPressSetMessage());

        if (this.campaign.getDisplayType().equals("NON_INTRUSIVE")) {
            return;
        }

        // Key listeners only receive events while their view holds focus, so focus is requested
        // before the listener is attached.
        inAppView.setFocusable(true);
        inAppView.setFocusableInTouchMode(true);
        inAppView.requestFocus();
        inAppView.setOnKeyListener((v, keyCode, event) -> onBackKey(v, keyCode, event));
    }

    /**
     * Acts only on the down event of the back key. It attaches the exit animation when one is
     * configured, removes the view from its parent, caches the campaign meta and consumes the
     * event. Other keys, up events and failures return false so the event continues.
     */
    private boolean onBackKey(View view, int keyCode, KeyEvent event) {
        try {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    sdkInstance.logger.log(() -> backPressMessage());
                    // An exitAnimation of -1 means no exit animation is configured.
                    if (((ContainerStyle) campaign.getPrimaryContainer().style).animation != null &&
                            ((ContainerStyle) campaign.getPrimaryContainer().style)
                                    .animation.exitAnimation != -1) {
                        int exitAnimation = ((ContainerStyle) campaign.getPrimaryContainer()
                                .style).animation.exitAnimation;

                        Animation animation = AnimationUtils.loadAnimation(getContext(),
                                exitAnimation);

                        animation.setFillAfter(true);

                        view.setAnimation(animation);
                    }
                    ((ViewGroup) view.getParent()).removeView(view);
                    ViewEngineUtils.cacheCampaignMeta(sdkInstance, campaign);
                    return true;
                }
            }
        } catch (Throwable t) {
            sdkInstance.logger.logError(1, t, () -> onKeyMessage());
        }
        return false;
    }

    /**
     * A null action list leaves the view without a click listener. An empty list installs a
     * listener that runs nothing.
     */
    public final void addAction(View view, List<Action> actions) {
        if (actions == null) {
            sdkInstance.logger.log(() -> noActionMessage());
            return;
        }

        sdkInstance.logger.log(() -> addActionMessage(actions));

        view.setOnClickListener(v -> executeActions(actions, v));
    }

    /**
     * Runs on every click. It reads the current activity at that moment, creates a fresh
     * ActionExecutor and executes the actions in list order. With no activity, nothing runs.
     */
    private void executeActions(List<Action> actions, View view) {
        final Activity currentActivity = InAppUserStore.instance.getCurrentActivity();
        if (currentActivity == null) {
            sdkInstance.logger.log(() -> activityNullReturnMessage());
            return;
        }
        final ActionExecutor actionExecutor = new ActionExecutor(currentActivity, sdkInstance);

        for (Action action : actions) {
            sdkInstance.logger.log(() -> onClickMessage(action));
            actionExecutor.execute(inAppView, action, campaign);
        }
    }

    /**
     * Loads the static bitmap and scales it to the resolved width, keeping its aspect ratio. The
     * new height is written back into the caller's imageDimensions.
     */
    public final void loadBitmap(ImageView view, Widget widget, Dimension imageDimensions) {
        try {
            sdkInstance.logger.log(() -> loadBitmapStartMessage());

            Bitmap bitmap = assetLoader.getBitmap(getContext(), widget.content.value,
                    this.campaign.getCampaignId());

            if (bitmap == null) {
                throw new ImageFetchException("Image Download failure");
            }

            Dimension imageViewDimensions = new Dimension(
                    bitmap.getWidth(),
                    bitmap.getHeight()
            );

            sdkInstance.logger.log(() -> loadBitmapDimensionMessage(imageViewDimensions));

            // Uses integer arithmetic, with the multiplication done first. For example, a 600×400
            // bitmap at a width of 900 gets height 900 × 400 / 600 = 600.
            imageDimensions.height = imageViewDimensions.height * imageDimensions.width /
                    imageViewDimensions.width;

            sdkInstance.logger.log(() -> loadBitmapFinalDimensionMessage(imageDimensions));

            LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                    imageDimensions.width, imageDimensions.height
            );

            view.setLayoutParams(imageViewLayoutParams);

            view.setImageBitmap(ViewEngineUtils.scaleBitmap(bitmap, imageDimensions));

            sdkInstance.logger.log(() -> loadBitmapDoneMessage());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Checks that the GIF file exists and derives its height from the style's aspect ratio. It
     * sets layout params for the inline or full-screen case, then posts the Glide load to the main
     * thread.
     */
    public final void loadGif(ImageView view, boolean isFullScreen, Widget widget, ImageStyle imageStyle,
                              Dimension imageDimensions) {
        try {
            sdkInstance.logger.log(() -> loadGifStartMessage());

            File imageFile = assetLoader.getGifFile(widget.content.value, this.campaign.getCampaignId());

            if (imageFile == null || !imageFile.exists()) {
                throw new ImageFetchException("Gif Download failure");
            }

            sdkInstance.logger.log(() -> gifRealDimensionMessage(imageStyle));

            // For example, a 300×150 style at a width of 900 gives a height of 450.
            imageDimensions.height =
                    (int) (imageStyle.height * imageDimensions.width / imageStyle.width);

            sdkInstance.logger.log(() -> gifFinalDimensionMessage(imageDimensions));

            if (!isFullScreen) {
                LinearLayout.LayoutParams imageViewLayoutParams = new LinearLayout.LayoutParams(
                        imageDimensions.width,
                        imageDimensions.height);

                view.setLayoutParams(imageViewLayoutParams);
                view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            } else {
                // Full-screen GIFs use FrameLayout params, centred and stretched with FIT_XY.
                // Inline GIFs keep FIT_CENTER inside LinearLayout params.
                FrameLayout.LayoutParams imageViewLayoutParams = new FrameLayout.LayoutParams(
                        imageDimensions.width, imageDimensions.height
                );

                imageViewLayoutParams.gravity = Gravity.CENTER;

                view.setLayoutParams(imageViewLayoutParams);
                view.setScaleType(ImageView.ScaleType.FIT_XY);
            }

            // Glide's into() must be called on the main thread, so the load is posted there and
            // completes after this method returns.
            MainThread.instance.getHandler().post(() -> loadGifInView(imageFile, view));

            sdkInstance.logger.log(() -> loadGifDoneMessage());
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs on the main thread. Glide errors are logged, not rethrown, because no caller remains to
     * catch them.
     */
    private void loadGifInView(File imageFile, ImageView view) {
        try {
            Glide.with(getContext())
                    .asGif()
                    .load(imageFile)
                    .into(view);
        } catch (Throwable t) {
            sdkInstance.logger.logError(1, t, () -> styleContainerErrorMessage());
        }
    }

    /**
     * Centres the view on both axes. It casts the view's params to RelativeLayout params, which
     * createPopUpContainer sets before calling it.
     */
    public final void centerView(View view, Position position) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view.getLayoutParams();

        layoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Positions the close button at the left or right corner. For POP_UP campaigns it is aligned
     * to containerView and shifted by 21 dp, half the 42 dp button, so it straddles the pop-up's
     * corner. Other display types align it to the parent edge. A null position throws.
     */
    public final void setClosePosition(View view, CloseButtonStyle closeButtonStyle) {
        try {
            if (closeButtonStyle.position == null) {
                throw new ViewCreationException("Cannot create in-app position of close button " +
                        "is missing Campaign-id:" + campaign.getCampaignId());
            }

            final RelativeLayout.LayoutParams buttonParams =
                    (RelativeLayout.LayoutParams) view.getLayoutParams();

            switch (closeButtonStyle.position) {
                case LEFT:
                    if (campaign.getDisplayType().equals("POP_UP")) {
                        buttonParams.addRule(RelativeLayout.ALIGN_TOP,
                                containerView.getId());
                        buttonParams.addRule(RelativeLayout.ALIGN_LEFT,
                                containerView.getId());

                        // The compound assignment truncates to int. For example, if percentOf
                        // yields 54 px at density 2, the margin grows by 54 − 42 = 12 px.
                        buttonParams.leftMargin += ViewEngineUtils.percentOf(closeButtonStyle.margin.left,
                                deviceDimensions.width) - (density * 21.0f);
                    } else {
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }

                    break;
                case RIGHT:
                    if (campaign.getDisplayType().equals("POP_UP")) {
                        buttonParams.rightMargin += ViewEngineUtils.percentOf(closeButtonStyle.margin.right,
                                deviceDimensions.width) - (density * 21.0f);

                        buttonParams.addRule(RelativeLayout.ALIGN_TOP,
                                containerView.getId());
                        buttonParams.addRule(RelativeLayout.ALIGN_RIGHT,
                                containerView.getId());
                    } else {
                        buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                    break;
            }

            // The upward shift moves the button's centre onto the pop-up's top edge.
            if (campaign.getDisplayType().equals("POP_UP")) {
                buttonParams.topMargin -= (int) (density * 21.0f);
            }

            view.setLayoutParams(buttonParams);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    //region style layout

    public final void setPrimaryContainerDimensions(Container container, Dimension dimensions,
                                                    RelativeLayout layout) {
        // Sets the root's layout params and padding. NON_INTRUSIVE campaigns delegate layout to
        // mediaFactory. Otherwise the width comes from the dimensions and the height matches the
        // parent.
        sdkInstance.logger.log(() -> primaryDimensionsStartMessage());

        final ContainerStyle style = (ContainerStyle) container.style;

        Padding margin = ViewEngineUtils.transformMargin(
                sdkInstance,
                deviceDimensions,
                container.style.margin);

        if (campaign.getDisplayType().equals("POP_UP") ||
                campaign.getDisplayType().equals("FULL_SCREEN")) {
            // Padding's constructor takes left, right, top, bottom, so only the top margin
            // changes. For example, a 20 px margin and a 63 px status bar give 83 px.
            margin = new Padding(margin.left, margin.right, margin.top + statusBarHeight,
                    margin.bottom);
        }

        if (campaign.getDisplayType().equals("NON_INTRUSIVE")) {
            mediaFactory.setNonIntrusiveLayout(layout, style, dimensions);
        } else {
            final ViewGroup.MarginLayoutParams containerLayoutParams =
                    new RelativeLayout.LayoutParams(dimensions.width, ViewGroup.LayoutParams.MATCH_PARENT);

            containerLayoutParams.setMargins(
                    margin.left,
                    margin.top,
                    margin.right,
                    margin.bottom);

            layout.setLayoutParams(containerLayoutParams);
        }

        Padding padding = transformPadding(container.style.padding);

        layout.setPadding(padding.left, padding.top, padding.right, padding.bottom);

        sdkInstance.logger.log(() -> primaryDimensionsDoneMessage());
    }

    /**
     * Sizes a container with the campaign width and with height equal to the larger of the
     * campaign and measured heights. Under a FULLSCREEN primary container, it fills the parent's
     * height instead.
     */
    public final void setViewDimensionsPopUp(View view, BaseStyle style) {
        Dimension viewDimensions = ViewEngineUtils.resolveDimensions(deviceDimensions,
                style);

        sdkInstance.logger.log(() -> popUpCampaignDimensionMessage(viewDimensions));

        Dimension measuredView = measureView(view);

        sdkInstance.logger.log(() -> popUpComputedDimensionMessage(measuredView));

        viewDimensions.height = Math.max(viewDimensions.height, measuredView.height);

        if (getPrimaryStyle().type == ContainerType.FULLSCREEN) {
            viewDimensions.height = ViewGroup.LayoutParams.MATCH_PARENT;
        }

        RelativeLayout.LayoutParams viewParams = new RelativeLayout.LayoutParams(
                viewDimensions.width,
                viewDimensions.height);

        // Replaces any earlier params. createContainer's later cast to RelativeLayout params
        // depends on this.
        view.setLayoutParams(viewParams);
    }

    /**
     * Converts percentage margins to pixels: left and right from the device width, top and bottom
     * from its height. Zero short-circuits to 0.
     */
    public final void setMarginsFromStyle(RelativeLayout.LayoutParams layoutParams, BaseStyle style) {
        Margin margin = style.margin;
        layoutParams.leftMargin = margin.left == 0 ? 0 : ViewEngineUtils
                .percentOf(margin.left, deviceDimensions.width);
        layoutParams.rightMargin = margin.right == 0 ? 0 : ViewEngineUtils
                .percentOf(margin.right, deviceDimensions.width);
        layoutParams.topMargin = margin.top == 0 ? 0 : ViewEngineUtils
                .percentOf(margin.top, deviceDimensions.height);
        layoutParams.bottomMargin = margin.bottom == 0 ? 0 : ViewEngineUtils
                .percentOf(margin.bottom, deviceDimensions.height);
    }

    /**
     * Returns twice the border width in pixels on both axes. The border counts only when the
     * container has both a background and a border, matching applyContainerStyle's early return.
     * For example, a 2 dp border at density 3 gives 6 px, so 12×12. Primary calls also store the
     * result in primaryDimensions; other calls add the stored primary values to a new object.
     */
    public final Dimension getStyleDimensionsToExclude(Container container, Boolean isPrimary) {
        sdkInstance.logger.log(() -> styleDimensionsStartMessage());

        int excludeInPx = 0;

        if (((ContainerStyle) container.style).background != null && ((ContainerStyle) container.style).border != null) {
            excludeInPx = (int) (((ContainerStyle) container.style).border.width * density);
        }

        final Padding padding = transformPadding(container.style.padding);

        final Padding margin = ViewEngineUtils.transformMargin(
                sdkInstance,
                deviceDimensions,
                container.style.margin);

        int styleWidthSum = excludeInPx * 2;

        Dimension toExclude = new Dimension(styleWidthSum, styleWidthSum);

        sdkInstance.logger.log(() -> styleDimensionsExcludeMessage(toExclude));

        if (isPrimary) {
            // The same object is returned and stored, so the caller's assignment at the start of
            // createPrimaryContainer sets the same value again.
            primaryDimensions = toExclude;
        } else {
            toExclude.width += primaryDimensions.width;
            toExclude.height += primaryDimensions.height;
        }

        sdkInstance.logger.log(() -> styleDimensionsDoneMessage());

        return toExclude;
    }

    //endregion

    //region util methods

    public final Padding transformPadding(Spacing spacing) {
        // Converts each side from a percentage to pixels, using the device width for left and
        // right and the height for top and bottom. Zero sides stay 0 without calling percentOf.
        Padding padding = new Padding(
                spacing.left == 0 ? 0 : ViewEngineUtils.percentOf(spacing.left, deviceDimensions.width),
                spacing.right == 0 ? 0 : ViewEngineUtils.percentOf(spacing.right, deviceDimensions.width),
                spacing.top == 0 ? 0 : ViewEngineUtils.percentOf(spacing.top, deviceDimensions.height),
                spacing.bottom == 0 ? 0 : ViewEngineUtils.percentOf(spacing.bottom, deviceDimensions.height));

        sdkInstance.logger.log(() -> transformPaddingMessage(padding));
        return padding;
    }

    public final Dimension measureView(View view) {
        // Passing UNSPECIFIED for both specs lets the view report its natural content size without
        // parent limits. Callers use this as the minimum size the content needs.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int width = view.getMeasuredWidth();
        int height = view.getMeasuredHeight();
        return new Dimension(width, height);
    }

    public final int dpToPx(double dp) {
        // Truncates toward zero. For example, 48 dp at density 2.75 is exactly 132 px, and any
        // fraction is dropped.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                (float) dp,
                getContext().getResources().getDisplayMetrics());
    }

    // Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so no runtime check occurs and the throwable leaves as is.
        // Callers write throw sneakyThrow(t) so the compiler sees that the branch ends; the return
        // type is never actually returned.
        throw (T) thrown;
    }

    //endregion

    //region logger messages

    private String createInAppMessage() {
        // The message builders below are passed to the logger as lambdas, so each string is built
        // only when the logger invokes it.
        return "InApp_8.1.1_ViewEngine createInApp() : Will try to create in-app view for campaign-id: "
                + campaign.getCampaignId();
    }

    private String deviceDimensionsMessage() {
        // Dimension's string form comes from its toString, which the logger output relies on here
        // and in the other dimension messages.
        return "InApp_8.1.1_ViewEngine createInApp() : Device Dimensions: " + deviceDimensions
                + " Status Bar height: " + statusBarHeight;
    }

    /**
     * Only a prefix; the throwable is passed separately to logError, which supplies the details.
     */
    public static String createInAppErrorMessage() {
        return "InApp_8.1.1_ViewEngine createInApp() : ";
    }

    public static String inAppCompleteMessage() {
        return "InApp_8.1.1_ViewEngine createInApp() : InApp creation complete, returning created view.";
    }

    public static String primaryContainerStartMessage() {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : will create primary container";
    }

    public static String primaryContainerCampaignDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : Campaign Dimension: " + dimension;
    }

    public static String primaryContainerComputedDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : Computed Dimension: " + dimension;
    }

    public static String primaryContainerDoneMessage() {
        return "InApp_8.1.1_ViewEngine createPrimaryContainer() : creation completed.";
    }

    /**
     * Logged before the type dispatch, so the widget appears in the log even when its type turns
     * out to be unsupported.
     */
    public static String createWidgetMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createWidget() : Creating widget: " + widget;
    }

    public static String widgetDisabledMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createContainer() : Display type of widget is false. Will not create widget. "
                + widget;
    }

    public static String containerDisabledMessage(Container container) {
        return "InApp_8.1.1_ViewEngine createContainer() : Display type of container is false. Will not create container. "
                + container;
    }

    public static String containerMessage(Container container) {
        // Logs only the style, not the full container, after all of the container's children have
        // been added.
        return "InApp_8.1.1_ViewEngine createContainer() : " + container.style;
    }

    public static String textWidgetMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createTextView() : Will create text widget: " + widget;
    }

    public static String textCampaignDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createTextView() : Campaign Dimension: " + dimension;
    }

    public static String textPaddingMessage(Padding padding) {
        return "InApp_8.1.1_ViewEngine createTextView() : Padding: " + padding;
    }

    public static String textFinalDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createTextView() : Final Dimensions: " + dimension;
    }

    public static String styleDimensionsStartMessage() {
        return "InApp_8.1.1_ViewEngine getStyleDimensionsToExclude() : will set dimensions";
    }

    public static String styleDimensionsExcludeMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine getStyleDimensionsToExclude() : toExclude: " + dimension;
    }

    public static String styleDimensionsDoneMessage() {
        return "InApp_8.1.1_ViewEngine getStyleDimensionsToExclude() : completed";
    }

    public static String transformPaddingMessage(Padding padding) {
        return "InApp_8.1.1_ViewEngine transformPadding() : Padding: " + padding;
    }

    public static String imageViewMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createImageView() : Will create this widget: " + widget;
    }

    public static String imageCampaignDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createImageView() : Campaign Dimension: " + dimension;
    }

    public static String imagePaddingMessage(Padding padding) {
        return "InApp_8.1.1_ViewEngine createImageView() : Image Padding: " + padding;
    }

    public static String loadBitmapStartMessage() {
        return "InApp_8.1.1_ViewEngine loadBitmap() : will load bitmap in ImageView.";
    }

    public static String loadBitmapDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine loadBitmap() : Image dimensions: " + dimension;
    }

    public static String loadBitmapFinalDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine loadBitmap() : Final dimensions: " + dimension;
    }

    public static String loadBitmapDoneMessage() {
        return "InApp_8.1.1_ViewEngine loadBitmap() : completed";
    }

    public static String loadGifStartMessage() {
        return "InApp_8.1.1_ViewEngine loadGif() : will load gif in ImageView.";
    }

    public static String gifRealDimensionMessage(ImageStyle imageStyle) {
        // Casts the style's width and height to int for display only; loadGif does the height
        // calculation with the uncast values.
        return "InApp_8.1.1_ViewEngine loadGif() : Real dimensions: "
                + new Dimension((int) imageStyle.width, (int) imageStyle.height);
    }

    public static String gifFinalDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine loadGif() : Final Dimensions: " + dimension;
    }

    /**
     * Also used by loadGifInView as the prefix for Glide load errors.
     */
    public static String styleContainerErrorMessage() {
        return "InApp_8.1.1_ViewEngine styleContainer() : ";
    }

    public static String loadGifDoneMessage() {
        return "InApp_8.1.1_ViewEngine loadGif() : completed";
    }

    public static String widgetCreationCompletedMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createImageView() : widget: " + widget + " creation completed.";
    }

    public static String popUpDimensionsMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createPopUp() : Pop up view Dimensions: " + dimension;
    }

    public static String popUpCampaignDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine setViewDimensionsPopUp() : Campaign Dimension " + dimension;
    }

    public static String popUpComputedDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine setViewDimensionsPopUp() : Computed dimension: " + dimension;
    }

    public static String noActionMessage() {
        // Logged when a view's action list is null and no click listener is attached.
        return "InApp_8.1.1_ViewEngine addAction() : View does not have any actionType.";
    }

    public static String addActionMessage(List<Action> actions) {
        return "InApp_8.1.1_ViewEngine addAction() : Will try to execute actionType: " + actions;
    }

    public static String onKeyMessage() {
        return "InApp_8.1.1_ViewEngine onKey() : ";
    }

    public static String onClickMessage(Action action) {
        return "InApp_8.1.1_ViewEngine onClick() : Will execute actionType: " + action;
    }

    public static String closeButtonMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createCloseButton() : Will create close button. " + widget;
    }

    public static String ratingBarCampaignDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createRatingBar() : Campaign dimensions: " + dimension;
    }

    public static String ratingBarCreationMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createRatingBar() : Will create rating widget: " + widget;
    }

    public static String customRatingBarMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : Will create rating widget: " + widget;
    }

    public static String buttonCreationMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createButton() : Will create button widget " + widget;
    }

    public static String buttonStyleMessage(ButtonStyle style) {
        return "InApp_8.1.1_ViewEngine createButton() : Style: " + style;
    }

    public static String buttonCampaignDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Campaign Dimension: " + dimension;
    }

    public static String buttonPaddingMessage(Padding padding) {
        return "InApp_8.1.1_ViewEngine createButton() : Padding: " + padding;
    }

    public static String buttonCalculatedDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Calculated Dimensions: " + dimension;
    }

    public static String buttonMinHeightMessage(int height) {
        return "InApp_8.1.1_ViewEngine createButton() : Minimum height for widget: " + height;
    }

    public static String buttonFinalDimensionMessage(Dimension dimension) {
        return "InApp_8.1.1_ViewEngine createButton() : Final Dimensions: " + dimension;
    }

    public static String fullscreenDimensionMessage(Dimension dimensions) {
        return "InApp_8.1.1_ViewEngine createImageView(): fullscreen Dimensions: " + dimensions;
    }

    public static String primaryDimensionsStartMessage() {
        return "InApp_8.1.1_ViewEngine setPrimaryContainerDimensions() : will set dimensions";
    }

    public static String primaryDimensionsDoneMessage() {
        return "InApp_8.1.1_ViewEngine setPrimaryContainerDimensions() : completed";
    }

    public static String styleContainerStartMessage() {
        return "InApp_8.1.1_ViewEngine styleContainer() : will style container";
    }

    public static String containerStyleMessage(int borderWidth, int borderRadius) {
        return "InApp_8.1.1_ViewEngine styleContainer() : borderWidth: " + borderWidth
                + ", borderRadius: " + borderRadius;
    }

    public static String backgroundContentMessage() {
        return "InApp_8.1.1_ViewEngine styleContainer() : background has content.";
    }

    /**
     * Same text as activityNullMessage; this one is logged from executeActions.
     */
    public static String activityNullReturnMessage() {
        return "InApp_8.1.1_ViewEngine addAction() : Activity is null, Returning";
    }

    public static String customRatingBarCreatedMessage() {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : MoECustomRatingBar created successfully.";
    }

    public static String customRatingBarErrorMessage() {
        // Prefix for any throwable swallowed in onRatingChanged.
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : ";
    }

    /**
     * Same text as activityNullReturnMessage; this one is logged from onRatingChanged.
     */
    public static String activityNullMessage() {
        return "InApp_8.1.1_ViewEngine addAction() : Activity is null, Returning";
    }

    public static String ratingChangeActionNullMessage() {
        // Logged when the widget has no nudge action, which ends the rating change without running
        // anything.
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() onRatingChanged() : ratingChangeAction is null.";
    }

    public static String backPressSetMessage() {
        return "InApp_8.1.1_ViewEngine handleBackPress() : will set back press handling.";
    }

    public static String backPressMessage() {
        return "InApp_8.1.1_ViewEngine handleBackPress() : on back button pressed";
    }

    /**
     * Logged from applyContainerStyle just before it throws for a missing Glide, whether or not
     * the background is a GIF.
     */
    public static String gifDependencyMessage() {
        return "InApp_8.1.1_ViewEngine styleContainer() : Image is of gif type, gif dependency not present";
    }

    /**
     * Logged from createImageView before the same exception, for static images as well as GIFs.
     */
    public static String imageGifDependencyMessage() {
        return "InApp_8.1.1_ViewEngine createImageView() : Image is of gif type, gif dependency not present";
    }

    public static String ratingChangedMessage(float newRating) {
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : onRatingChanged() : rating: " + newRating;
    }

    public static String ratingIconNotFoundMessage(float newRating) {
        // Logged when no rating item exists for the truncated rating value.
        return "InApp_8.1.1_ViewEngine createCustomRatingBar() : Couldn't find rating icon for rating " + newRating;
    }

    public static String widgetCreationDoneMessage(Widget widget) {
        return "InApp_8.1.1_ViewEngine createImageView() : widget: " + widget + " creation completed";
    }

    //endregion
}
