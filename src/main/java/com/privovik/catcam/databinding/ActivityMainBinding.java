/*
 * Binds the activity_main layout to typed references, one for each required view, so callers reach
 * the buttons, status texts, update card and preview image without looking them up. Either inflate
 * overload builds the view tree and hands it to bind. bind finds each child by resource id, throws
 * on the first one that is absent, and only then creates an instance through the private
 * constructor. The object holds the ScrollView root, returned by getRoot, plus final references
 * that are set once. A caller using bind directly must pass a tree whose root is a ScrollView
 * containing every listed id.
 */
package com.privovik.catcam.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.privovik.catcam.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

/**
 * Programmatic ViewBinding implementation for activity_main.xml.
 */
public final class ActivityMainBinding implements ViewBinding {
    /**
     * The root is kept private and read through getRoot, as the ViewBinding interface requires;
     * bind casts the passed view to ScrollView, so any other root type fails there with
     * ClassCastException.
     */
    @NonNull
    private final ScrollView rootView;
    /**
     * Each public field below is assigned once in the constructor and is non-null, because bind
     * throws before construction if its view is missing; the field type must match the view class
     * in the layout, or the typed lookup in bind fails with ClassCastException.
     */
    @NonNull
    public final MaterialButton btnBatteryOpt;
    @NonNull
    public final MaterialButton btnCheckUpdatesNow;
    @NonNull
    public final MaterialButton btnInstallUpdate;
    @NonNull
    public final MaterialButton btnManualRefresh;
    @NonNull
    public final MaterialButton btnNotificationOpt;
    @NonNull
    public final MaterialButton btnOpenYoutube;
    @NonNull
    public final MaterialCardView cardUpdatePrompt;
    @NonNull
    public final TextView mainChannelUrl;
    @NonNull
    public final TextView mainLastUpdated;
    @NonNull
    public final ImageView mainPreviewImage;
    @NonNull
    public final LinearLayout mainStatusBadge;
    @NonNull
    public final ImageView mainStatusDot;
    @NonNull
    public final TextView mainStatusText;
    @NonNull
    public final TextView mainVideoTitle;
    @NonNull
    public final ProgressBar progressUpdateDownload;
    @NonNull
    public final TextView textInstalledVersion;
    @NonNull
    public final TextView textNotificationStatus;
    @NonNull
    public final TextView textUpdateNotes;
    @NonNull
    public final TextView textUpdateTitle;

    /**
     * Private, so instances come only from bind, which has already checked every reference;
     * arguments are stored as given, with no checks here.
     */
    private ActivityMainBinding(@NonNull ScrollView rootView,
                                @NonNull MaterialButton btnBatteryOpt,
                                @NonNull MaterialButton btnCheckUpdatesNow,
                                @NonNull MaterialButton btnInstallUpdate,
                                @NonNull MaterialButton btnManualRefresh,
                                @NonNull MaterialButton btnNotificationOpt,
                                @NonNull MaterialButton btnOpenYoutube,
                                @NonNull MaterialCardView cardUpdatePrompt,
                                @NonNull TextView mainChannelUrl,
                                @NonNull TextView mainLastUpdated,
                                @NonNull ImageView mainPreviewImage,
                                @NonNull LinearLayout mainStatusBadge,
                                @NonNull ImageView mainStatusDot,
                                @NonNull TextView mainStatusText,
                                @NonNull TextView mainVideoTitle,
                                @NonNull ProgressBar progressUpdateDownload,
                                @NonNull TextView textInstalledVersion,
                                @NonNull TextView textNotificationStatus,
                                @NonNull TextView textUpdateNotes,
                                @NonNull TextView textUpdateTitle) {
        this.rootView = rootView;
        this.btnBatteryOpt = btnBatteryOpt;
        this.btnCheckUpdatesNow = btnCheckUpdatesNow;
        this.btnInstallUpdate = btnInstallUpdate;
        this.btnManualRefresh = btnManualRefresh;
        this.btnNotificationOpt = btnNotificationOpt;
        this.btnOpenYoutube = btnOpenYoutube;
        this.cardUpdatePrompt = cardUpdatePrompt;
        this.mainChannelUrl = mainChannelUrl;
        this.mainLastUpdated = mainLastUpdated;
        this.mainPreviewImage = mainPreviewImage;
        this.mainStatusBadge = mainStatusBadge;
        this.mainStatusDot = mainStatusDot;
        this.mainStatusText = mainStatusText;
        this.mainVideoTitle = mainVideoTitle;
        this.progressUpdateDownload = progressUpdateDownload;
        this.textInstalledVersion = textInstalledVersion;
        this.textNotificationStatus = textNotificationStatus;
        this.textUpdateNotes = textUpdateNotes;
        this.textUpdateTitle = textUpdateTitle;
    }

    /**
     * Returns the same ScrollView that bind received, so the whole layout can be attached through
     * this one view.
     */
    @Override
    @NonNull
    public ScrollView getRoot() {
        return rootView;
    }

    /**
     * Inflates with no parent, so the root's layout attributes get no container to build layout
     * parameters from, and nothing is attached.
     */
    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
                                              @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating with attachToRoot false and adding the view by hand lets parent supply layout
        // parameters while the returned root stays the inflated ScrollView; passing true would
        // make the inflater return parent instead.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // attachToParent true needs a non-null parent, or addView throws NullPointerException; the
        // view is added before bind runs, so it is already in parent if bind then throws.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Looks up the required ids in alphabetical order of resource name and stops at the first one
     * missing; the cast of the root to ScrollView comes only after all lookups succeed.
     */
    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // id is reused for every lookup so each throw can pass the id just tried to
        // getResourceName, which yields a package:type/name string for the message.
        int id;
        id = R.id.btn_battery_opt;
        // findChildViewById searches only below rootView and returns null when rootView is not a
        // ViewGroup, so a root that cannot hold children fails right here with the missing-view
        // exception.
        MaterialButton btnBatteryOpt = ViewBindings.findChildViewById(rootView, id);
        if (btnBatteryOpt == null) {
            // A missing view is reported as NullPointerException instead of yielding a binding
            // with empty fields.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_check_updates_now;
        MaterialButton btnCheckUpdatesNow = ViewBindings.findChildViewById(rootView, id);
        if (btnCheckUpdatesNow == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_install_update;
        MaterialButton btnInstallUpdate = ViewBindings.findChildViewById(rootView, id);
        if (btnInstallUpdate == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_manual_refresh;
        MaterialButton btnManualRefresh = ViewBindings.findChildViewById(rootView, id);
        if (btnManualRefresh == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_notification_opt;
        MaterialButton btnNotificationOpt = ViewBindings.findChildViewById(rootView, id);
        if (btnNotificationOpt == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.btn_open_youtube;
        MaterialButton btnOpenYoutube = ViewBindings.findChildViewById(rootView, id);
        if (btnOpenYoutube == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.card_update_prompt;
        // The card is fetched as a MaterialCardView; if the layout puts another view class at this
        // id, the assignment throws ClassCastException rather than reaching the null check.
        MaterialCardView cardUpdatePrompt = ViewBindings.findChildViewById(rootView, id);
        if (cardUpdatePrompt == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_channel_url;
        TextView mainChannelUrl = ViewBindings.findChildViewById(rootView, id);
        if (mainChannelUrl == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_last_updated;
        TextView mainLastUpdated = ViewBindings.findChildViewById(rootView, id);
        if (mainLastUpdated == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_preview_image;
        ImageView mainPreviewImage = ViewBindings.findChildViewById(rootView, id);
        if (mainPreviewImage == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_status_badge;
        // The status badge must be a LinearLayout in the layout; a different container at this id
        // fails the implicit cast in the same way.
        LinearLayout mainStatusBadge = ViewBindings.findChildViewById(rootView, id);
        if (mainStatusBadge == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_status_dot;
        ImageView mainStatusDot = ViewBindings.findChildViewById(rootView, id);
        if (mainStatusDot == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_status_text;
        TextView mainStatusText = ViewBindings.findChildViewById(rootView, id);
        if (mainStatusText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.main_video_title;
        TextView mainVideoTitle = ViewBindings.findChildViewById(rootView, id);
        if (mainVideoTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.progress_update_download;
        ProgressBar progressUpdateDownload = ViewBindings.findChildViewById(rootView, id);
        if (progressUpdateDownload == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.text_installed_version;
        TextView textInstalledVersion = ViewBindings.findChildViewById(rootView, id);
        if (textInstalledVersion == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.text_notification_status;
        TextView textNotificationStatus = ViewBindings.findChildViewById(rootView, id);
        if (textNotificationStatus == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.text_update_notes;
        TextView textUpdateNotes = ViewBindings.findChildViewById(rootView, id);
        if (textUpdateNotes == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        id = R.id.text_update_title;
        TextView textUpdateTitle = ViewBindings.findChildViewById(rootView, id);
        if (textUpdateTitle == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }
        // Reached only when all nineteen child lookups succeeded. Argument order must follow the
        // constructor, since many parameters share a type and a swap would compile but bind the
        // wrong view.
        return new ActivityMainBinding((ScrollView) rootView,
                btnBatteryOpt, btnCheckUpdatesNow, btnInstallUpdate, btnManualRefresh,
                btnNotificationOpt, btnOpenYoutube, cardUpdatePrompt,
                mainChannelUrl, mainLastUpdated, mainPreviewImage, mainStatusBadge,
                mainStatusDot, mainStatusText, mainVideoTitle,
                progressUpdateDownload, textInstalledVersion, textNotificationStatus,
                textUpdateNotes, textUpdateTitle);
    }
}
