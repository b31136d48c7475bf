/*
 * Pads a content view when the soft keyboard opens, driven by global layout passes. The
 * constructor keeps the window's decor view, and enable() registers the listener on it. setYPos()
 * stores the last touch position, which each pass compares with the bottom of the visible frame.
 */
package com.pelvavex.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * In a full-screen window Android does not resize the content for the soft keyboard, so this
 * class does it: when the keyboard opens over the point where the last touch ended, the content
 * view gets the keyboard's height as bottom padding and the web view shrinks to what can be seen.
 */
public class KeyboardUtil {
    private final View _decorView;
    private final View _contentView;
    /**
     * Raw screen Y of the last touch. It starts at 0, which is never below a visible frame's
     * bottom, so no keyboard pads the content until setYPos has been called.
     */
    private int _yPos;

    private final ViewTreeObserver.OnGlobalLayoutListener _layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            _decorView.getWindowVisibleDisplayFrame(visible);
            // what of the root view the visible frame no longer covers is the keyboard
            int keyboardHeight = _decorView.getRootView().getHeight() - visible.bottom;

            // Example: a root 1920 tall with a visible bottom at 1320 gives a keyboard of 600. A
            // touch at 1500 pads by 600, while a touch at 500 leaves the padding as it was.
            // Closing the keyboard gives 0, which clears the padding.
            if (keyboardHeight <= 0) {
                _contentView.setPadding(0, 0, 0, 0);
            } else if (_yPos > visible.bottom) {
                _contentView.setPadding(0, 0, 0, keyboardHeight);
            }
        }
    };

    public KeyboardUtil(Activity activity, View contentView) {
        _decorView = activity.getWindow().getDecorView();
        _contentView = contentView;
    }

    public void enable() {
        _decorView.getViewTreeObserver().addOnGlobalLayoutListener(_layoutListener);
    }

    /** The raw screen Y where the last touch on the web view ended. */
    public void setYPos(int yPos) {
        _yPos = yPos;
    }
}
