/*
 * Drives an on-screen progress panel, with a spinning image, status text and a close button, that
 * mirrors the entitlements sync process. The activity binds the panel through one of the
 * initialize overloads. refresh then registers this object as a GuiOperations listener and matches
 * the panel to the current state. The start, finish and terminated callbacks all feed
 * updateSpinner, which makes every view change on the UI thread. hide unregisters and hides the
 * panel, and destroy drops the view references so that work posted later does nothing.
 */
package com.draratro.drbd.mobile.reader.librarycode.common;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.draratro.drbd.mobile.reader.librarycode.ReaderApp;
import com.draratro.drbd.mobile.reader.librarycode.externalif.EntitlementsProcessState;
import com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener;
import com.draratro.drbd.reader.android.util.LogAdapter;

import app.resources.GuiOperations;
import app.resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;

public class EntitlementsProgressBar implements IEntitlementsProcessListener {
    public final Activity activity;
    /**
     * Set by bindViews once a non-null view is bound, and cleared by destroy. While it is true,
     * further binds are ignored.
     */
    public boolean initialized = false;
    public EntitlementsProcessState entitlementsState = null;
    public ImageView progressImage = null;
    public TextView progressText = null;
    public View progressView = null;
    public ImageView closeButton = null;
    public RotateAnimation spinAnimation = null;

    public EntitlementsProgressBar(Activity activity) {
        this.activity = activity;
    }

    /**
     * With a null view, progressView becomes null and initialized stays false, so updateSpinner
     * only logs a warning. The rotate animation is created in both cases, but not when the early
     * return fires.
     */
    public final void bindViews(View v) {
        if (this.initialized) {
            LogAdapter.warn("EntitlementsProgressBar", "Entitlement spinner is already initialized");
            return;
        }
        this.progressView = v;
        if (v != null) {
            this.progressImage = (ImageView) this.progressView.findViewById(ViewIds.entitlements_progress_image);
            this.closeButton = (ImageView) this.progressView.findViewById(ViewIds.entitlements_progress_close);
            // Tapping close only hides the panel. It neither stops the process nor unregisters the
            // listener.
            this.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View view) {
                    if (EntitlementsProgressBar.this.progressView != null) {
                        EntitlementsProgressBar.this.progressView.setVisibility(View.GONE);
                    }
                }
            });
            this.progressText = (TextView) this.progressView.findViewById(ViewIds.entitlements_progress_text);
            this.initialized = true;
        }
        this.spinAnimation = GuiOperations.getInstance().createRotateAnimation();
    }

    /**
     * show true displays the text and the spinning image. show false with null text hides the
     * panel at once. show false with text leaves it as a final message: with a close button when
     * the delay is below 1, or hidden again after the delay in milliseconds.
     */
    public final void updateSpinner(final boolean show, final String statusText, final int hideDelayMilliSeconds) {
        if (this.progressView != null) {
            this.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public void run() {
                    // Checked again inside the runnable because destroy may have cleared the view
                    // between posting and running.
                    if (EntitlementsProgressBar.this.progressView != null) {
                        if (show) {
                            LogAdapter.verbose("EntitlementsProgressBar", "Entitlement spinner started");
                            if (EntitlementsProgressBar.this.progressView == null) {
                                return;
                            }
                            EntitlementsProgressBar.this.progressText.setText(statusText);
                            EntitlementsProgressBar.this.progressView.setVisibility(View.VISIBLE);
                            EntitlementsProgressBar.this.closeButton.setVisibility(View.GONE);
                            EntitlementsProgressBar.this.progressImage.setVisibility(View.VISIBLE);
                            Animation animation = EntitlementsProgressBar.this.progressImage.getAnimation();
                            // Starts the rotation only when no animation is attached or it has not
                            // begun, so repeated start updates do not restart it.
                            if (animation == null || !animation.hasStarted()) {
                                EntitlementsProgressBar.this.progressImage.startAnimation(EntitlementsProgressBar.this.spinAnimation);
                                return;
                            }
                            return;
                        }
                        LogAdapter.verbose("EntitlementsProgressBar", "Entitlement spinner stopped");
                        if (EntitlementsProgressBar.this.progressView == null) {
                            return;
                        }
                        if (statusText == null) {
                            EntitlementsProgressBar.this.progressView.setVisibility(View.GONE);
                            return;
                        }
                        EntitlementsProgressBar.this.progressText.setText(statusText);
                        EntitlementsProgressBar.this.progressImage.clearAnimation();
                        EntitlementsProgressBar.this.progressImage.setVisibility(View.GONE);
                        int delay = hideDelayMilliSeconds;
                        // Example: onEntitlementsProcessFinish passes 3000 when it is not the
                        // first sync, so the completed message shows for 3 s and the panel then
                        // disappears. With 0, the message stays until the close button is tapped.
                        if (delay < 1) {
                            EntitlementsProgressBar.this.closeButton.setVisibility(View.VISIBLE);
                            // the first sync is over; persist that it no longer applies
                            GuiOperations guiOperations = GuiOperations.getInstance();
                            guiOperations.initialized = false;
                            guiOperations.preferences.setBoolValue("Entitlement_First_Sync", false);
                            return;
                        }
                        EntitlementsProgressBar.this.closeButton.setVisibility(View.GONE);
                        // The delayed hide checks progressView again, so a destroy during the
                        // delay leaves nothing to hide.
                        EntitlementsProgressBar.this.progressView.postDelayed(new Runnable() {
                            @Override // java.lang.Runnable
                            public void run() {
                                if (EntitlementsProgressBar.this.progressView != null) {
                                    EntitlementsProgressBar.this.progressView.setVisibility(View.GONE);
                                }
                            }
                        }, delay);
                    }
                }
            });
        } else {
            LogAdapter.warn("EntitlementsProgressBar", "Entitlement spinner not found to show/hide");
        }
    }

    /**
     * Drops the view references and the close listener. initialized is reset in finally, so a
     * later bindViews can bind again even if a cleanup call throws.
     */
    public void destroy() {
        try {
            if (this.progressView != null) {
                this.progressView.destroyDrawingCache();
                this.progressView = null;
            }
            if (this.progressImage != null) {
                this.progressImage.clearAnimation();
                this.progressImage.destroyDrawingCache();
                this.progressImage = null;
            }
            if (this.closeButton != null) {
                this.closeButton.setOnClickListener(null);
                this.closeButton.destroyDrawingCache();
                this.closeButton = null;
            }
        } finally {
            this.initialized = false;
        }
    }

    /**
     * Unregisters before hiding, so no later callback shows the panel again.
     */
    public void hide() {
        GuiOperations.unregisterEntitlementsProcessListener2(this);
        updateSpinner(false, null, 0);
    }

    /**
     * Binds the panel already present in the activity's layout. If the activity has no such view,
     * nothing is bound.
     */
    public void initialize() {
        bindViews(this.activity.findViewById(ViewIds.entitlements_progress));
    }

    @Override // com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener
    public boolean isEntitlementsProcessing() {
        return GuiOperations.getEntitlementsProcessState().isEntitlementsInProgress();
    }

    @Override // com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener
    public void onEntitlementsProcessFinish(boolean terminated) {
        // after the first sync the message stays until it is closed by the user
        int delay = GuiOperations.getInstance().initialized ? 0 : 3000;
        // Termination takes priority in choosing the message, but the delay still follows the
        // first-sync state. A cancel during the first sync therefore uses delay 0: it shows the
        // cancel text with the close button and also clears the first-sync state. Otherwise, delay
        // 0 picks the first-sync message and 3000 picks the ordinary completion message.
        String message = terminated ? ReaderApp.appContext.getString(ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_CANCELED) : delay < 1 ? ReaderApp.appContext.getString(ResourceIds.STR_MSG_SYNC_COMPLETED_FIRST_TIME) : ReaderApp.appContext.getString(ResourceIds.STR_MSG_ENTITLEMENT_PROCESSING_COMPLETED);
        updateSpinner(false, message, delay);
    }

    @Override // com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener
    public void onEntitlementsProcessStart(String description) {
        updateSpinner(true, description, 0);
    }

    @Override // com.draratro.drbd.mobile.reader.librarycode.externalif.IEntitlementsProcessListener
    public void onEntitlementsProcessTerminated() {
        // Hides the panel at once with no message, the same path hide takes, but the listener
        // stays registered.
        updateSpinner(false, null, 0);
    }

    /**
     * Call after initializing, or updateSpinner only logs a warning. Caches the current state and
     * shows or hides the panel to match it, with no hide delay.
     */
    public void refresh() {
        GuiOperations.registerEntitlementsProcessListener2(this);
        this.entitlementsState = GuiOperations.getEntitlementsProcessState();
        updateSpinner(this.entitlementsState.isEntitlementsInProgress(), this.entitlementsState.getEntitlementsInProgressMessage(), 0);
    }

    /**
     * Inflates a fresh panel with no parent and binds it. The caller must attach the returned view
     * to a layout.
     */
    public View initialize(LayoutInflater layoutInflater) {
        View inflatedView = layoutInflater.inflate(LayoutIds.entitlements_progress, (ViewGroup) null);
        bindViews(inflatedView);
        return inflatedView;
    }
}
