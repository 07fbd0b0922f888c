package com.torrofen.printhand;

import Q0.o_2;
import Q0.v_2;

import com.ortiz.touchview.TouchImageView;

import f1.c_2;

/**
 * Load callbacks for the viewer; only the success callback does anything.
 */
public final class ImagePreviewListener implements c_2 {
    final TouchImageView view;

    public ImagePreviewListener(TouchImageView view) {
        this.view = view;
    }

    @Override
    public void b(o_2 image) {
    }

    @Override
    public void c(o_2 image) {
    }

    @Override
    public void d(o_2 image) {
        // Converts the loaded image to a bitmap with default sizing arguments and puts it into the
        // view.
        this.view.setImageBitmap(v_2.g(image, 0, 0, 3, null));
    }
}
