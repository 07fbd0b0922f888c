/*
 * Represents one stored file asset. The resource constructor copies identity, dates, type, size,
 * hash and JSON metadata from a resource object and its parent entry, while the no-argument
 * constructor plus readExternal rebuilds the same fields from a stream. Page requests go through
 * the manager returned by e(), using the resource from h(), and keep the returned handle in c_3 so
 * that g() can pass it back. The request callback clears that handle on completion.
 */
package com.adobe.creativesdk.foundation.storage;

import android.util.Log;

import com.adobe.creativesdk.foundation.internal.utils.logging.Level;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.net.URI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <h1>AdobeAssetFile</h1>
 *
 * Class for file type assets. A file has a binary content (blob) and additional
 * metadata.
 */

public class AdobeAssetFile extends a_2 implements Externalizable {

    /**
     * Set only by readExternal and written back by writeExternal; the resource constructor leaves
     * it at zero.
     */
    protected int currentVersion;
    protected String type;
    /**
     * The resource's JSON metadata, the same object whose "content-type" entry may replace type;
     * it is streamed as its JSON text.
     */
    protected JSONObject optionalMetadata;
    /**
     * Stays 0 when the resource reports no size.
     */
    protected long fileSize;

    /** The md 5 hash. */
    protected String md5Hash;
    /**
     * The default size.
     */
    protected static final c d_3 = new c(250.0f, 250.0f);

    /**
     * The backing resource, set by the resource constructor or built on the first h() call and
     * reused afterwards.
     */
    protected transient com.adobe.creativesdk.foundation.internal.storage.model.resources.c b;
    /**
     * Holds what mgr.a returns when a page request starts; g() hands it back to mgr.a, and the
     * completion callback sets it to null.
     */
    protected transient com.adobe.creativesdk.foundation.internal.net.e c_3;

    /**
     * set to true when we are canceling the rendition
     */
    protected boolean pendingRendRequestCancellation;

    /**
     * Gets the file size.
     *
     * @return Returns the file size in bytes.
     */
    public long f() {
        return fileSize;
    }

    /**
     * Cancels the pending data request
     */
    public void g()
    {
        // Without a manager from e() the call does nothing; otherwise the current handle, which is
        // null after a completed page, is passed on.
        com.adobe.creativesdk.foundation.internal.storage.model.a.a_2 mgr = e();
        if (mgr == null) return;
        mgr.a(c_3);
    }

    /**
     * Get a page of the file
     * @param targetPath - local path where the page can be stored to disk.
     * @param callback - A callback that is called when the page is ready, with 'success'
     *                 or when the page retrieval failed or was cancelled
     */
    public void a(final URI targetPath, final f<Boolean, AdobeAssetException> callback)
    {
        // Page 0 is the default page.
        a(targetPath, 0, callback);
    }

    /**
     * Get a page of the file
     * @param targetPath - local path where the page can be stored to disk.
     * @param callback - A callback that is called when the page is ready, with 'success'
     *                 or when the page retrieval failed or was cancelled
     */
    public void a(final URI targetPath, final int page, final f<Boolean, AdobeAssetException> callback)
    {
        // Bridges the request to the caller: progress is forwarded unchanged, b(Object) casts its
        // argument to AdobeAssetException, and a(resource) marks completion.
        com.adobe.creativesdk.foundation.internal.storage.model.a.c reqCallback = new com.adobe.creativesdk.foundation.internal.storage.model.a.c() {
            @Override public void a(double progress) {
                callback.a(progress);
            }

            @Override public void b(Object data) {
                handleError((AdobeAssetException)data);
            }

            @Override public void a(com.adobe.creativesdk.foundation.internal.storage.model.resources.c ai) {
                // Cleared so a later g() no longer hands over the finished request.
                c_3 = null;

                // A null resource clears the handle but reaches no callback method.
                if (null != ai) {
                    callback.a(true);
                }
            }

            void handleError(AdobeAssetException error)
            {
                // A cancellation is logged at INFO and reported through the no-argument
                // callback.a(), not through callback.b.
                if (null != error && error.a() == AdobeAssetErrorCode.AdobeAssetErrorCancelled) {
                    String informationalString = "Data Request for page " + page + " in " + href + "has been cancelled";
                    com.adobe.creativesdk.foundation.internal.utils.logging.a_2.a(Level.INFO, "AssetFile.getPage", informationalString);
                    callback.a();
                    return;
                }

                // Any other error is logged with its exception and passed to callback.b; a null
                // error reaches neither branch, so the caller hears nothing.
                if (null != error) {
                    String informationalString = "Data Request for page " + page + " in " + href + "ended in error";
                    com.adobe.creativesdk.foundation.internal.utils.logging.a_2.a(Level.INFO, "AssetFile.getPage", informationalString, error);
                    callback.b(error);
                }
            }
        };

        com.adobe.creativesdk.foundation.internal.storage.model.a.a_2 mgr = e();
        // With no manager the method returns without touching the callback.
        if (mgr == null) return;

        // Only the path part of targetPath is passed on, and h() builds the resource if this asset
        // was not made from one.
        this.c_3 = mgr.a(h(), reqCallback, targetPath.getPath());
    }

    /**
     * Keeps fileResource in b so that h() reuses it instead of building a new one.
     */
    protected AdobeAssetFile(com.adobe.creativesdk.foundation.internal.storage.model.resources.c fileResource,
            com.adobe.creativesdk.foundation.internal.storage.model.resources.b_2 entry) {
        b = fileResource;
        GUID = fileResource.a;
        href = fileResource.b;
        etag = fileResource.e;
        name = fileResource.c_3;
        mCloud = fileResource.a();

        parentHref = entry.b;

        creationDate = com.adobe.creativesdk.foundation.internal.storage.model.util.d.b(fileResource.f);
        modificationDate = com.adobe.creativesdk.foundation.internal.storage.model.util.d.b(fileResource.g);

        type = fileResource.d_3;
        pendingRendRequestCancellation = false;
        // For example, type "application/vnd.adobe.file+json;x" with metadata content-type
        // "image/png" logs a WARN about the suffix and becomes "image/png"; without that key, or
        // if getString throws, the original type stays.
        if (type != null && type.startsWith("application/vnd.adobe.file+json")) {
            if (fileResource.e().has("content-type")) {
                if (! type.equals("application/vnd.adobe.file+json")) {
                    com.adobe.creativesdk.foundation.internal.utils.logging.a_2.a(Level.WARN, "AdobeAssetFile", "Ignoring additional information in type: " + type);
                }
                try {
                    type = fileResource.e().getString("content-type");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        if (null != fileResource.f()) fileSize = fileResource.f().intValue();
        md5Hash = fileResource.d();
        optionalMetadata = fileResource.e();
    }

    /**
     * Leaves b null, so the first h() call builds the resource from the fields that readExternal
     * fills.
     */
    protected AdobeAssetFile()
    {
        super();
        pendingRendRequestCancellation = false;
    }

    /**
     * The built resource copies href, name, etag, GUID and md5Hash once; field changes made after
     * the first call do not reach it.
     */
    protected com.adobe.creativesdk.foundation.internal.storage.model.resources.c h() {
        if (null == b) {
            b = com.adobe.creativesdk.foundation.internal.storage.model.resources.c.a(href);
            b.c_3 = name;
            b.e = etag;
            b.a = GUID;
            b.c(md5Hash);
        }
        return b;
    }

    @Override
    @Deprecated
    public void readExternal(ObjectInput in) throws ClassNotFoundException {

        try {
            GUID = (String) in.readObject();
            href = (java.net.URI) in.readObject();
            parentHref = (java.net.URI) in.readObject();
            etag = (String) in.readObject();
            name = (String) in.readObject();
            creationDate = (java.util.Date) in.readObject();
            modificationDate = (java.util.Date) in.readObject();
            type = (String) in.readObject();
            md5Hash = (String) in.readObject();
            fileSize = in.readLong();
            currentVersion = in.readInt();
            String parseJSON = (String) in.readObject();
            // A null string leaves optionalMetadata as it was, and text that will not parse is
            // printed and likewise ignored.
            if (parseJSON != null)
            {
                try {
                    optionalMetadata = new JSONObject(parseJSON);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (IOException e) {
            Log.d("Parcel Adobe", " " + e);
        }

    }

    @Override
    @Deprecated
    public void writeExternal(ObjectOutput out) {

        try {
            out.writeObject(this.GUID);
            out.writeObject(this.href);
            out.writeObject(this.parentHref);
            out.writeObject(this.etag);
            out.writeObject(this.name);
            out.writeObject(this.creationDate);
            out.writeObject(this.modificationDate);
            out.writeObject(this.type);
            out.writeObject(this.md5Hash);
            out.writeLong(this.fileSize);
            out.writeInt(this.currentVersion);

            // The metadata is written as its JSON text, and only when present.
            if (optionalMetadata != null)
                out.writeObject(optionalMetadata.toString());

        } catch (IOException e) {
            // Write failures are logged at debug level and not rethrown.
            Log.d("Parcel Adobe", "" + e);
        }
    }

    @Override
    public boolean equals(Object object) {
        // Only another AdobeAssetFile can be equal, and the comparison itself is left to the
        // superclass.
        if (object instanceof AdobeAssetFile) {
            return super.equals(object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
