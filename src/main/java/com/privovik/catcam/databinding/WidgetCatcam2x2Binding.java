/*
 * Gives typed access to the views of the widget_catcam_2x2 layout: the preview image, the top and
 * bottom scrims, title and subtitle texts, the three badge containers and the refresh control.
 * inflate builds the tree and passes it to bind, which resolves each required child by id, throws
 * on the first one missing, and creates the instance through the private constructor. widgetRoot
 * is the one field not found by id; it is the root view itself, so rootView and widgetRoot hold
 * the same FrameLayout. All references are final and set once.
 */
package com.privovik.catcam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privovik.catcam.R;

/**
 * Programmatic ViewBinding implementation for widget_catcam_2x2.xml.
 */
public final class WidgetCatcam2x2Binding implements ViewBinding {
    /**
     * Private root returned by getRoot; it is the same object stored in widgetRoot.
     */
    @NonNull
    private final FrameLayout rootView;
    /**
     * The live, offline and update badges are separate LinearLayouts, each checked in bind, so the
     * layout must contain all three.
     */
    @NonNull
    public final LinearLayout badgeLive;
    @NonNull
    public final LinearLayout badgeOffline;
    @NonNull
    public final LinearLayout badgeRow;
    @NonNull
    public final TextView badgeText;
    @NonNull
    public final LinearLayout badgeUpdate;
    /**
     * The refresh icon and its FrameLayout holder are bound as two separate fields, and bind
     * requires both.
     */
    @NonNull
    public final ImageView btnRefresh;
    @NonNull
    public final FrameLayout btnRefreshContainer;
    @NonNull
    public final TextView textUpdateVer;
    @NonNull
    public final LinearLayout widgetBottomBar;
    @NonNull
    public final ImageView widgetImage;
    /**
     * Not found by id: bind fills it with the root itself, so this field holds the layout's outer
     * FrameLayout whatever id that view carries.
     */
    @NonNull
    public final FrameLayout widgetRoot;
    @NonNull
    public final ImageView widgetScrimBottom;
    @NonNull
    public final ImageView widgetScrimTop;
    @NonNull
    public final TextView widgetSubtitle;
    @NonNull
    public final TextView widgetTitle;
    @NonNull
    public final RelativeLayout widgetTopBar;

    /**
     * Private, so only bind creates instances; rootView and widgetRoot arrive as the same object
     * and are stored as given.
     */
    private WidgetCatcam2x2Binding(@NonNull FrameLayout rootView,
                                   @NonNull LinearLayout badgeLive,
                                   @NonNull LinearLayout badgeOffline,
                                   @NonNull LinearLayout badgeRow,
                                   @NonNull TextView badgeText,
                                   @NonNull LinearLayout badgeUpdate,
                                   @NonNull ImageView btnRefresh,
                                   @NonNull FrameLayout btnRefreshContainer,
                                   @NonNull TextView textUpdateVer,
                                   @NonNull LinearLayout widgetBottomBar,
                                   @NonNull ImageView widgetImage,
                                   @NonNull FrameLayout widgetRoot,
                                   @NonNull ImageView widgetScrimBottom,
                                   @NonNull ImageView widgetScrimTop,
                                   @NonNull TextView widgetSubtitle,
                                   @NonNull TextView widgetTitle,
                                   @NonNull RelativeLayout widgetTopBar) {
        this.rootView = rootView;
        this.badgeLive = badgeLive;
        this.badgeOffline = badgeOffline;
        this.badgeRow = badgeRow;
        this.badgeText = badgeText;
        this.badgeUpdate = badgeUpdate;
        this.btnRefresh = btnRefresh;
        this.btnRefreshContainer = btnRefreshContainer;
        this.textUpdateVer = textUpdateVer;
        this.widgetBottomBar = widgetBottomBar;
        this.widgetImage = widgetImage;
        this.widgetRoot = widgetRoot;
        this.widgetScrimBottom = widgetScrimBottom;
        this.widgetScrimTop = widgetScrimTop;
        this.widgetSubtitle = widgetSubtitle;
        this.widgetTitle = widgetTitle;
        this.widgetTopBar = widgetTopBar;
    }

    /**
     * Returns the FrameLayout that bind received, which is also widgetRoot.
     */
    @Override
    @NonNull
    public FrameLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static WidgetCatcam2x2Binding inflate(@NonNull LayoutInflater inflater) {
        // Inflates with no parent and no attachment, so the root's layout attributes get no
        // container to build layout parameters from.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static WidgetCatcam2x2Binding inflate(@NonNull LayoutInflater inflater,
                                                 @Nullable ViewGroup parent,
                                                 boolean attachToParent) {
        // attachToRoot is false so the inflater returns the inflated FrameLayout rather than
        // parent, while parent can still supply layout parameters.
        View root = inflater.inflate(R.layout.widget_catcam_2x2, parent, false);
        // attachToParent true needs a non-null parent, or addView throws NullPointerException; the
        // view is added before bind, so it stays in parent if bind then throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Checks the fifteen child ids in alphabetical order, stopping at the first missing one, and
     * takes widgetRoot straight from the root, because findChildViewById searches only below the
     * view it is given; that cast throws ClassCastException if the root is not a FrameLayout,
     * before the scrim and later lookups run.
     */
    @NonNull
    public static WidgetCatcam2x2Binding bind(@NonNull View rootView) {
        int id;
        id = R.id.badge_live;
        // findChildViewById returns null when rootView is not a ViewGroup, so a root that cannot
        // hold children fails on this first id.
        LinearLayout badgeLive = ViewBindings.findChildViewById(rootView, id);
        if (badgeLive == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.badge_offline;
        LinearLayout badgeOffline = ViewBindings.findChildViewById(rootView, id);
        if (badgeOffline == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.badge_row;
        LinearLayout badgeRow = ViewBindings.findChildViewById(rootView, id);
        if (badgeRow == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.badge_text;
        TextView badgeText = ViewBindings.findChildViewById(rootView, id);
        if (badgeText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.badge_update;
        LinearLayout badgeUpdate = ViewBindings.findChildViewById(rootView, id);
        if (badgeUpdate == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_refresh;
        // The refresh control is fetched as an ImageView, not a button class; another view class
        // at this id fails the typed assignment with ClassCastException.
        ImageView btnRefresh = ViewBindings.findChildViewById(rootView, id);
        if (btnRefresh == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_refresh_container;
        FrameLayout btnRefreshContainer = ViewBindings.findChildViewById(rootView, id);
        if (btnRefreshContainer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.text_update_ver;
        TextView textUpdateVer = ViewBindings.findChildViewById(rootView, id);
        if (textUpdateVer == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.widget_bottom_bar;
        LinearLayout widgetBottomBar = ViewBindings.findChildViewById(rootView, id);
        if (widgetBottomBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.widget_image;
        ImageView widgetImage = ViewBindings.findChildViewById(rootView, id);
        if (widgetImage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // The root view itself is the widget_root container.
        FrameLayout widgetRoot = (FrameLayout) rootView;
        id = R.id.widget_scrim_bottom;
        ImageView widgetScrimBottom = ViewBindings.findChildViewById(rootView, id);
        if (widgetScrimBottom == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.widget_scrim_top;
        ImageView widgetScrimTop = ViewBindings.findChildViewById(rootView, id);
        if (widgetScrimTop == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.widget_subtitle;
        TextView widgetSubtitle = ViewBindings.findChildViewById(rootView, id);
        if (widgetSubtitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.widget_title;
        TextView widgetTitle = ViewBindings.findChildViewById(rootView, id);
        if (widgetTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.widget_top_bar;
        // The top bar is a RelativeLayout, unlike the LinearLayout bottom bar; each id must carry
        // the class its field declares.
        RelativeLayout widgetTopBar = ViewBindings.findChildViewById(rootView, id);
        if (widgetTopBar == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Reached after all fifteen lookups succeed; rootView is cast again here, so the first two
        // constructor arguments are the same FrameLayout. Argument order must follow the
        // constructor, because several parameters share a type and a swap would compile but bind
        // the wrong view.
        return new WidgetCatcam2x2Binding((FrameLayout) rootView,
                badgeLive, badgeOffline, badgeRow, badgeText, badgeUpdate,
                btnRefresh, btnRefreshContainer, textUpdateVer, widgetBottomBar,
                widgetImage, widgetRoot, widgetScrimBottom, widgetScrimTop,
                widgetSubtitle, widgetTitle, widgetTopBar);
    }
}
