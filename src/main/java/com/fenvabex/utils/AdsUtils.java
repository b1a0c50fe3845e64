/*
 * Lazily adds one full-screen FrameLayout over the provider's current activity and returns it on
 * every later call.
 */
package com.fenvabex.utils;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.fenvabex.modules.ModuleProvider;

/**
 * The SDK view frame: a layer over the activity's content that holds banners and buttons.
 */
public class AdsUtils {
    private static FrameLayout sdkViewFrame;

    public static ViewGroup getSDKViewFrame() {
        Activity activity = ModuleProvider.get().activity;
        // A recreated or new activity gets a fresh frame, and the frame on the old activity stays
        // there and is not removed.
        if (sdkViewFrame == null || sdkViewFrame.getContext() != activity) {
            sdkViewFrame = new FrameLayout(activity);
            activity.addContentView(sdkViewFrame, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        return sdkViewFrame;
    }
}
