/*
 * Gallery pictures are loaded by media id through Coil's shared loader. loadImage builds the
 * content URI and enqueues an asynchronous request; on success it turns the result into a bitmap
 * at its own size for the callback. scaleBitmap stands apart and shrinks a bitmap for display.
 */
package imaging;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import coil3.Image;
import coil3.Image_androidKt;
import coil3.SingletonImageLoader;
import coil3.request.ImageRequest;
import coil3.target.Target;

/**
 * Loads the pictures of the device's gallery for the older screens, by their media id, through
 * the app's image loader (Coil), and scales bitmaps for showing.
 */
public class ImageManager {

	/** A loaded picture: its media id and its bitmap. */
	public static class ImageEntry {
		public final int id;
		public final Bitmap bitmap;

		public ImageEntry(int id, Bitmap bitmap) {
			this.id = id;
			this.bitmap = bitmap;
		}
	}

	public interface LoadCallback {
		/** Called on the main thread once the picture is loaded; not called when it cannot be. */
		void onLoaded(ImageEntry entry);
	}

	private final Context context;

	private ImageManager(Context context) {
		// Keeping the application context means an instance never holds on to a screen.
		this.context = context.getApplicationContext();
	}

	public static ImageManager get(Context context) {
		// Each call makes a new instance, and instances share no state.
		return new ImageManager(context);
	}

	/** The content URI of the gallery picture {@code imageId}. */
	public static Uri getImageUri(int imageId) {
		// For id 42 this is the external images URI with /42 appended.
		return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
	}

	/** Loads the gallery picture {@code imageId}; {@code callback} gets it when it is there. */
	public void loadImage(final int imageId, Context requester, final LoadCallback callback) {
		ImageRequest request = new ImageRequest.Builder(requester).data(getImageUri(imageId)).target(new Target() {
			@Override
			public void onStart(Image placeholder) {
			}

			@Override
			public void onError(Image error) {
			}

			@Override
			public void onSuccess(Image result) {
				// The bitmap keeps the picture's full decoded size; pass it through scaleBitmap
				// before showing it when it may be large.
				callback.onLoaded(new ImageEntry(imageId, Image_androidKt.toBitmap(result, result.getWidth(), result.getHeight())));
			}
		}).build();
		// enqueue returns at once, and the request runs in the background.
		SingletonImageLoader.get(context).enqueue(request);
	}

	/**
	 * The bitmap scaled down so that its longer side is at most {@code maxSize} pixels (kept as it
	 * is when already smaller); {@code filter} smooths the scaling.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int maxSize, boolean filter) {
		if (bitmap == null) {
			return null;
		}
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer <= maxSize) {
			// The same instance comes back, not a copy.
			return bitmap;
		}
		// A 4000 x 3000 bitmap with maxSize 1000 gets scale 0.25 and becomes 1000 x 750.
		float scale = maxSize / (float) longer;
		// The floor of 1 keeps a thin side from rounding to 0: a 5000 x 2 bitmap at maxSize 1000
		// becomes 1000 x 1.
		return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)), Math.max(1, Math.round(bitmap.getHeight() * scale)), filter);
	}
}
