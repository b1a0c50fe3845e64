/*
 * Converts density-independent pixels to device pixels using the application's display density.
 */
package com.fenvabex.utils;

import com.fenvabex.modules.ModuleProvider;

public class ConvertUtils {
    /**
     * Converts dp to pixels at the display density, rounded: 50 dp at density 2 gives 100.
     */
    public static int dip2px(float dpValue) {
        float scale = ModuleProvider.get().application.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds the result: 3 dp at density 1.5 gives 4.5, which
        // becomes 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
