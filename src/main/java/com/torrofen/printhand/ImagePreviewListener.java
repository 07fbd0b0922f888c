/*
 * Coil target that shows a loaded image in a TouchImageView by converting it to a bitmap at the
 * image's own width and height; start and error events leave the view as it was.
 */
package com.torrofen.printhand;

import coil3.Image;
import coil3.Image_androidKt;

import com.ortiz.touchview.TouchImageView;

import coil3.target.Target;

public final class ImagePreviewListener implements Target {
    final TouchImageView view;

    public ImagePreviewListener(TouchImageView view) {
        this.view = view;
    }

    @Override
    public void onStart(Image image) {
    }

    @Override
    public void onError(Image image) {
    }

    @Override
    public void onSuccess(Image image) {
        this.view.setImageBitmap(Image_androidKt.toBitmap(image, image.getWidth(), image.getHeight()));
    }
}
