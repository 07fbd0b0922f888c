/*
 * Provides file persistence for JsonStorage objects: a subclass of BaseJsonStorage supplies
 * serialize and deserialize. save writes the serialized JSONObject as UTF-8 text to the path of a
 * Uri, and load reads that text back, parses it and passes the result to deserialize. Read and
 * write failures are recorded with AnalyticsLogger rather than thrown, so a failed load falls back
 * to deserialize(null).
 */
package app.conversations;

import kotlin.Unit;

import android.net.Uri;

import app.analytics.AnalyticsLogger;

import kotlin.io.CloseableKt;
import kotlin.io.TextStreamsKt;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

import org.json.JSONObject;

import kotlin.text.Charsets;

public interface JsonStorage {
    abstract class BaseJsonStorage {
        public final void save(JsonStorage storage, Uri dataUri) {

            Intrinsics.checkNotNullParameter(storage, "<this>");
            JSONObject json = new JSONObject();
            // Serialization runs before the Uri is checked and outside the try, so it happens even
            // when nothing gets written, and its exceptions reach the caller.
            serialize(storage, json);
            // A null Uri, or one without a path, writes nothing and records nothing.
            if (dataUri != null) {
                String filePath = dataUri.getPath();
                if (filePath != null) {
                    try {
                        File file = new File(filePath);
                        Charset charset = Charsets.UTF_8;
                        // FileOutputStream truncates an existing file, so the previous contents
                        // are gone even if the write then fails.
                        Writer writer = new OutputStreamWriter(new FileOutputStream(file), charset);
                        Throwable cause = null;

                        try {
                            writer.write(json.toString());
                            Unit unit = Unit.INSTANCE;
                        } catch (Throwable e) {
                            cause = e;
                            throw e;
                        } finally {
                            // closeFinally closes the writer on every path; when the body threw, a
                            // failure while closing is added to that exception instead of
                            // replacing it.
                            CloseableKt.closeFinally(writer, cause);
                        }
                    } catch (Exception e) {
                        AnalyticsLogger.recordException(e);
                    } catch (OutOfMemoryError e) {
                        AnalyticsLogger.recordException(e);
                    }
                }

            }
        }

        protected abstract void serialize(JsonStorage storage, JSONObject json);

        public final JsonStorage load(Uri dataUri) {
            JSONObject json = null;
            String filePath;
            if (dataUri != null) {
                filePath = dataUri.getPath();
                if (filePath != null) {
                    try {
                        File file = new File(filePath);
                        Charset charset = Charsets.UTF_8;
                        Reader reader = new InputStreamReader(new FileInputStream(file), charset);
                        Throwable cause = null;
                        JSONObject parsed;

                        try {
                            String text = TextStreamsKt.readText(reader);
                            parsed = new JSONObject(text);
                        } catch (Throwable e) {
                            cause = e;
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(reader, cause);
                        }
                        json = parsed;
                    } catch (Exception e) {
                        AnalyticsLogger.recordException(e);
                    }
                }
            }

            // deserialize is always reached, with null when the Uri, its path or the read was
            // unusable; exceptions thrown by deserialize itself are not caught.
            return this.deserialize(json);
        }

        protected abstract JsonStorage deserialize(JSONObject json);
    }
}
