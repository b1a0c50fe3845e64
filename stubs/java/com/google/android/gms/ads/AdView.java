// Stands in for the Google Mobile Ads SDK, which cannot be had here.
// A loaded banner is a plain placeholder: the word "Ad" on a light colour, as big as the ad size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;
    private OnPaidEventListener onPaidEventListener;
    private ResponseInfo responseInfo;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.onPaidEventListener = listener;
    }

    /** Null until an ad has loaded. */
    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void loadAd(AdRequest request) {
        // The request and ad unit id are ignored and every load succeeds, posted on the main
        // looper; the Mobile Ads SDK fetches an ad over the network and may call onAdFailedToLoad.
        handler.post(() -> {
            showPlaceholder();
            responseInfo = new ResponseInfo();
            if (adListener != null) {
                adListener.onAdLoaded();
            }
            // The impression of the loaded ad.
            if (onPaidEventListener != null) {
                // A fixed 1000 micros, that is 0.001 USD, on every load; the SDK reports each
                // impression's paid value from the ad network.
                onPaidEventListener.onPaidEvent(new AdValue(AdValue.PrecisionType.ESTIMATED, "USD", 1000));
            }
        });
    }

    private void showPlaceholder() {
        removeAllViews();
        TextView text = new TextView(getContext());
        text.setText("Ad");
        text.setTextColor(Color.rgb(0x21, 0x21, 0x21));
        text.setBackgroundColor(Color.rgb(0xE8, 0xEA, 0xED));
        text.setGravity(Gravity.CENTER);
        int width = LayoutParams.MATCH_PARENT;
        int height = LayoutParams.MATCH_PARENT;
        if (adSize != null) {
            width = adSize.getWidthInPixels(getContext());
            height = adSize.getHeightInPixels(getContext());
        }
        addView(text, new LayoutParams(width, height));
    }
}
