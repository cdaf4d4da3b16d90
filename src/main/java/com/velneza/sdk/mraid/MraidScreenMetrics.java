/*
 * Holds four rectangles that the view fills in pixels through the setters. Each getter returns a
 * fresh dp Rect for MraidBridge.notifyScreenMetrics, so the stored rectangles are never handed
 * out.
 */
package com.velneza.sdk.mraid;

import android.content.Context;
import android.graphics.Rect;

/**
 * The screen, the root view and the ad's default and current positions, kept in pixels as the view
 * measures them and handed to the ad's page in dp.
 */
public class MraidScreenMetrics {
    private final float mDensity;
    private final Rect mScreenRect = new Rect();
    private final Rect mRootViewRect = new Rect();
    private final Rect mDefaultAdRect = new Rect();
    private final Rect mCurrentAdRect = new Rect();

    public MraidScreenMetrics(Context context, float density) {
        mDensity = density;
    }

    public void setScreenSize(int width, int height) {
        mScreenRect.set(0, 0, width, height);
    }

    public void setRootViewPosition(int x, int y, int width, int height) {
        // Position plus size becomes left, top, right and bottom; for example, (10, 20, 300, 250)
        // stores Rect(10, 20, 310, 270).
        mRootViewRect.set(x, y, x + width, y + height);
    }

    public void setDefaultAdPosition(int x, int y, int width, int height) {
        mDefaultAdRect.set(x, y, x + width, y + height);
    }

    public void setCurrentAdPosition(int x, int y, int width, int height) {
        mCurrentAdRect.set(x, y, x + width, y + height);
    }

    Rect getScreenRectDp() { return toDp(mScreenRect); }

    Rect getRootViewRectDp() { return toDp(mRootViewRect); }

    Rect getDefaultAdRectDp() { return toDp(mDefaultAdRect); }

    Rect getCurrentAdRectDp() { return toDp(mCurrentAdRect); }

    private Rect toDp(Rect px) {
        return new Rect(toDp(px.left), toDp(px.top), toDp(px.right), toDp(px.bottom));
    }

    private int toDp(int px) {
        // Each edge is divided by the density and rounded, so at density 2.0 a 301 px edge gives
        // Math.round(150.5) = 151 dp; dp widths come from these rounded edges.
        return Math.round(px / mDensity);
    }
}
