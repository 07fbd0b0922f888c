package com.torrofen.printhand;

import com.torrofen.printhand.ui.BaseActivity;
import Q0.E_2;
import Q0.s_2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.ortiz.touchview.TouchImageView;

import d1.c_2;
import d1.f_2;
import d1.h_2;
import d1.m_2;

import h6.DefaultConstructorMarker;
import h6.Intrinsics;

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
        s_2 imageLoader = E_2.a(view.getContext());
        // The request targets the URI from the intent; a null URI is passed through as is, since
        // nothing checks it.
        f_2.a_2 builder = m_2.w(new f_2.a_2(view.getContext()).b(data), view);
        c_2 cachePolicy = c_2.DISABLED;
        // Both cache policies are DISABLED, so the file is read fresh each time rather than served
        // from a cached copy.
        builder.j(cachePolicy);
        builder.d(cachePolicy);
        h_2.b(builder, true);
        // The decoded result is applied by the listener, not by the request's own target handling.
        builder.q(new ImagePreviewListener(view));
        imageLoader.c(builder.a());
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
