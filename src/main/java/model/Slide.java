/*
 * Holds at most one text and one image. Slideshow fills them through the package-private setters,
 * and hasText and hasImage tell the builder when to start a new slide.
 */
package model;

/**
 * One slide of a {@link Slideshow}: a text, an image or both.
 */
public class Slide {

	private TextMedia textMedia;
	private ImageMedia imageMedia;

	public boolean hasText() {
		return textMedia != null;
	}

	public boolean hasImage() {
		return imageMedia != null;
	}

	/** The slide's text; null without one. */
	public TextMedia getTextMedia() {
		return textMedia;
	}

	/** The slide's image; null without one. */
	public ImageMedia getImageMedia() {
		return imageMedia;
	}

	void setTextMedia(TextMedia textMedia) {
		this.textMedia = textMedia;
	}

	void setImageMedia(ImageMedia imageMedia) {
		this.imageMedia = imageMedia;
	}
}
