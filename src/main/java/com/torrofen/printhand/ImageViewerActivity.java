package com.torrofen.printhand;

import com.torrofen.printhand.ui.BaseActivity;
import coil3.ImageLoader;
import coil3.SingletonImageLoader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ortiz.touchview.TouchImageView;

import coil3.request.CachePolicy;
import coil3.request.ImageRequest;
import coil3.request.ImageRequests_androidKt;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;

import com.hammermill.premium.R;

/**
 * Shows one image file in a zoomable view; the file reaches it only as the launching intent's data
 * URI.
 */
public final class ImageViewerActivity extends BaseActivity {
    public static final Launcher launcher = new Launcher(null);

    public static final void start(Context context, File file) {
        launcher.launch(context, file);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_image_viewer);
        TouchImageView view = (TouchImageView) findViewById(R.id.image);
        Intrinsics.checkNotNull(view);
        Uri data = getIntent().getData();
        ImageLoader imageLoader = SingletonImageLoader.get(view.getContext());
        // The request targets the URI from the intent; a null URI is passed through as is, since
        // nothing checks it.
        ImageRequest.Builder builder = ImageRequests_androidKt.target(new ImageRequest.Builder(view.getContext()).data(data), view);
        CachePolicy cachePolicy = CachePolicy.DISABLED;
        // Both cache policies are DISABLED, so the file is read fresh each time rather than served
        // from a cached copy.
        builder.memoryCachePolicy(cachePolicy);
        builder.diskCachePolicy(cachePolicy);
        ImageRequests_androidKt.crossfade(builder, true);
        // The decoded result is applied by the listener, not by the request's own target handling.
        builder.target(new ImagePreviewListener(view));
        imageLoader.enqueue(builder.build());
    }

    public static final class Launcher {
        private Launcher() {}

        public Launcher(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        public final void launch(Context context, File file) {
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(file, "file");
            context.startActivity(new Intent(context, ImageViewerActivity.class).setData(Uri.fromFile(file)));
        }
    }
}
