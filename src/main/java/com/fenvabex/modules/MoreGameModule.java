/*
 * onActivityCreate builds the button on the current ModuleProvider activity and adds it at the
 * bottom centre of AdsUtils's SDK view frame. hideMoreGameButton stores the visibility the button
 * had. A caller can later read that with moreGameLastTimeIsVisible and restore it with
 * showMoreGameButton.
 */
package com.fenvabex.modules;

import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.fenvabex.googleiap.R;
import com.fenvabex.utils.AdsUtils;

/**
 * The "More Games" button in the SDK view frame, shown at start.
 */
public class MoreGameModule implements IModule {
    private Button moreGameButton;
    private boolean lastTimeIsVisible;

    @Override
    public void onActivityCreate() {
        moreGameButton = new Button(ModuleProvider.get().activity);
        moreGameButton.setText(R.string.more_games);
        AdsUtils.getSDKViewFrame().addView(moreGameButton, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    /**
     * Remembers whether the button was visible, then hides it.
     */
    public void hideMoreGameButton() {
        // These methods need onActivityCreate to have run first, because the button is null before
        // it.
        lastTimeIsVisible = moreGameButton.getVisibility() == View.VISIBLE;
        moreGameButton.setVisibility(View.GONE);
    }

    public boolean moreGameLastTimeIsVisible() {
        return lastTimeIsVisible;
    }

    public void showMoreGameButton() {
        moreGameButton.setVisibility(View.VISIBLE);
    }
}
