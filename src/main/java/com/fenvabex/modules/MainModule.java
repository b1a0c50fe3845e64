/*
 * The flag starts false, so the back key closes the activity as usual until
 * setUseCustomExitWindow(true) is called.
 */
package com.fenvabex.modules;

/**
 * Holds whether the game shows its own exit window; the activity's back key reads it.
 */
public class MainModule implements IModule {
    private boolean useCustomExitWindow;

    public void setUseCustomExitWindow(boolean useCustomExitWindow) {
        this.useCustomExitWindow = useCustomExitWindow;
    }

    public boolean isUseCustomExitWindow() {
        return useCustomExitWindow;
    }
}
