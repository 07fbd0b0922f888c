/*
 * Resolves android.resource URIs into images: Factory accepts only that scheme, and fetch reads
 * the authority as a package name and the last path segment as a numeric resource id. The
 * resource's file path picks the branch. XML resources are loaded as drawables, and vector
 * drawables among them are turned into a bitmap at the requested size. Anything else is opened as
 * a raw stream and handed to the decoder. Both branches report DataSource.DISK, and a malformed
 * URI ends in IllegalStateException.
 */
package fetch.resource;

import image.FetchContext;
import image.ImageContainer;
import image.ImageContainers;
import image.ResourceUri;
import image.UriUtils;

import streams.BufferedSource;
import streams.IoUtils;
import streams.SourceWrapper;

import decode.DataSource;
import decode.DecodedImage;
import decode.ImageDecoders;
import decode.ResourceKey;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;

import view.attach.RequestOptions;
import view.attach.RequestUtils;

import util.BitmapConverters;
import util.DrawableUtils;
import util.Drawables;
import util.MimeTypes;

import size.Precision;

import lang.Intrinsics;

import kotlin.KotlinNothingValueException;

import lombok.SneakyThrows;

import text.StringsKt;

import collections.CollectionsKt;

import coroutines.Continuation;

public final class ResourceFetcher implements Fetcher {

    private final RequestOptions options;
    private final ResourceUri uri;
    public static final class Factory implements Fetcher.FetcherFactory {
        @Override
        public Fetcher create(Object data, RequestOptions options, FetchContext fetchContext) {
            // The cast assumes only ResourceUri data is routed here; any other type fails with
            // ClassCastException.
            return createFetcher((ResourceUri) data, options, fetchContext);
        }

        public Fetcher createFetcher(ResourceUri data, RequestOptions options, FetchContext fetchContext) {
            // Any scheme other than exactly "android.resource" yields null instead of a fetcher.
            if (!isAndroidResource(data)) return null;
            return new ResourceFetcher(data, options);
        }

        private boolean isAndroidResource(ResourceUri data) {
            return Intrinsics.areEqual(data.getScheme(), "android.resource");
        }
    }
    public ResourceFetcher(ResourceUri uri, RequestOptions options) {
        this.uri = uri;

        this.options = options;
    }

    /**
     * Declared to return Void but always throws, so callers use it as a guard for an unusable URI.
     */
    private final Void throwInvalidUri(ResourceUri uri) {
        throw new IllegalStateException("Invalid android.resource URI: " + uri);
    }

    @Override
    @SneakyThrows
    public Object fetch(Continuation continuation) {
        int id;
        String authority = uri.getAuthority();
        if (authority != null && !StringsKt.isBlank(authority)) {
            String segment = (String) CollectionsKt.lastOrNull(UriUtils.getPathSegments(uri));
            Integer num = segment != null ? StringsKt.toIntOrNull(segment) : null;
            if (num == null) throwInvalidUri(uri);
            // Unboxing is reached only when num is non-null, because throwInvalidUri never
            // returns.
            id = num;
            Context context = options.getContext();
            String packageName = context.getPackageName();
            // Another package's resources come from the package manager, which throws
            // NameNotFoundException if that package is not installed; @SneakyThrows lets this
            // checked exception leave fetch.
            Resources resources = Intrinsics.areEqual(authority, packageName) ? context.getResources() : context.getPackageManager().getResourcesForApplication(authority);
            TypedValue value = new TypedValue();
            // Resolving references fills value.string with the resource's file path, and its
            // extension gives the MIME type used below.
            resources.getValue(id, value, true);
            String type = MimeTypes.INSTANCE.getMimeTypeFromPath(value.string.toString());
            String packageName2 = context.getPackageName();

            if (Intrinsics.areEqual(type, "text/xml")) {
                Drawable drawable;
                if (Intrinsics.areEqual(authority, packageName2)) {
                    drawable = Drawables.getDrawableById(context, id);
                } else {
                    drawable = Drawables.getDrawableFromResources(context, resources, id);
                }

                boolean isVector = DrawableUtils.isVector(drawable);
                // Vector drawables are drawn to a bitmap with the request's bitmap config, width
                // and height, passing true as the last flag only when precision is INEXACT.
                if (isVector) {

                    Bitmap bitmap = BitmapConverters.INSTANCE.convert(drawable, RequestUtils.getBitmapConfig(options), options.getWidth(), options.getHeight(), options.getPrecision() == Precision.INEXACT);

                    Resources resources2 = context.getResources();
                    // The bitmap is wrapped with this app's own Resources even when the drawable
                    // came from another package.
                    drawable = new BitmapDrawable(resources2, bitmap);
                }

                ImageContainer imageContainer = ImageContainers.wrap(drawable);
                return new DrawableResult(imageContainer, isVector, DataSource.DISK);
            }

            TypedValue typedValue = new TypedValue();
            // openRawResource fills typedValue, so its density is only valid after this call; the
            // stream is buffered before decoding.
            BufferedSource bufferedSource = IoUtils.buffer(IoUtils.source(resources.openRawResource(id, typedValue)));
            SourceWrapper sourceWrapper = options.getSourceWrapper();
            int density = typedValue.density;
            // The decoder gets the package, the id and the resource's density together as its key.
            DecodedImage decodedImage = ImageDecoders.decode(bufferedSource, sourceWrapper, new ResourceKey(authority, id, density));
            return new SourceFetchResult(decodedImage, type, DataSource.DISK);
        }

        throwInvalidUri(uri);
        // Never executed, since throwInvalidUri always throws; Java still needs a statement that
        // ends this path of the method.
        throw new KotlinNothingValueException();
    }


}
