/*
 * Shifts a view's margins by the window insets while keeping the margins from its layout. On the
 * first pass, it records the view's original left, right and bottom margins. On every pass, it
 * sets each margin to the original value plus the current inset. Left and right use the larger of
 * the system-bar and cutout insets; bottom uses the system-bar inset only.
 */
package com.torrofen.printhand.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewKt;
import androidx.core.view.WindowInsetsCompat;

import kotlin.Unit;

class InsetsMarginListener implements OnApplyWindowInsetsListener {

    final ActivityMain activity;

    int leftInset;
    int rightInset;
    int bottomInset;

    InsetsMarginListener(ActivityMain activity) {
        this.activity = activity;
        // -1 means a margin has not yet been recorded; it is replaced on the first insets pass.
        leftInset = -1;
        rightInset = -1;
        bottomInset = -1;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View view, @NonNull WindowInsetsCompat windowInsets) {
        if (leftInset == -1) {
            leftInset = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).leftMargin;
        }
        if (rightInset == -1) {
            rightInset = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).rightMargin;
        }
        if (bottomInset == -1) {
            bottomInset = ((ViewGroup.MarginLayoutParams)view.getLayoutParams()).bottomMargin;
        }
        Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
        Insets cutoutInsets = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout());

        int allLeftInset = Math.max(insets.left, cutoutInsets.left);
        int allRightInset = Math.max(insets.right, cutoutInsets.right);
        ViewKt.updateLayoutParams(view, viewGroup -> {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) viewGroup;
            // Starting from the recorded margins keeps passes from adding up. Example: an original
            // left margin of 16 and a cutout of 80 give 96, and a later pass with no cutout gives
            // 16 again.
            marginLayoutParams.leftMargin = allLeftInset + leftInset;
            marginLayoutParams.rightMargin = allRightInset + rightInset;
            marginLayoutParams.bottomMargin = insets.bottom + bottomInset;
            return Unit.INSTANCE;
        });
        return windowInsets;
    }
}
