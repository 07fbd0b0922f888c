/*
 * Declares the single call a page answers, so callers must handle a null picture.
 */
package com.torrofen.printhand.rendering;

import android.graphics.Picture;

/**
 * One page of a RenderingV2 document, drawn on demand: getPicture renders the page and returns it,
 * or null when it cannot be rendered.
 */
public interface PageSource {
	Picture getPicture();
}
