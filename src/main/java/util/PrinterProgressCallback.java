/*
 * Turns each DriverInstallListener callback into a Handler message, so a screen receives setup
 * progress on the handler's own thread, whatever thread the installer reports from.
 */
package util;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torrofen.intentapi.Result;
import com.torrofen.intentapi.ResultType;
import com.torrofen.printservice.DriverInstallListener;

/**
 * Hands the progress of a printer's driver setup to a screen's handler, as the messages the older
 * printer screens handle: {@link #STARTED} when setup begins, {@link #PROGRESS} with the percent
 * done in the data's "percent", then {@link #FINISHED}, {@link #DRIVER_NEEDED} when the printer's
 * driver pack is not installed yet (the screen asks before downloading it), or {@link #FAILED}
 * with the result in obj and its message in the data's "message".
 */
public class PrinterProgressCallback implements DriverInstallListener {

    public static final int DRIVER_NEEDED = 11;
    public static final int PROGRESS = 12;
    public static final int STARTED = 13;
    public static final int FINISHED = 14;
    public static final int FAILED = 15;

    /**
     * The screen's handler: every callback posts to it, and none touches views directly.
     */
    private final Handler handler;

    public PrinterProgressCallback(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onStart() {
        handler.sendEmptyMessage(STARTED);
    }

    @Override
    public void onProgress(int progress) {
        // obtainMessage takes a pooled message that is already targeted at this handler.
        Message message = handler.obtainMessage(PROGRESS);
        Bundle data = new Bundle();
        data.putInt("percent", progress);
        message.setData(data);
        handler.sendMessage(message);
    }

    @Override
    public void onFinish(Result result) {
        // Compared by identity with Result.OK; any other result, including null, is inspected
        // below.
        if (result == Result.OK) {
            handler.sendEmptyMessage(FINISHED);
        } else if (result != null && result.getType() == ResultType.ERROR_LIBRARY_PACK_NOT_INSTALLED) {
            handler.sendEmptyMessage(DRIVER_NEEDED);
        } else {
            Message message = handler.obtainMessage(FAILED, result);
            Bundle data = new Bundle();
            // The message text comes from the result's type, not from the result itself.
            data.putString("message", result != null ? result.getType().getMessage() : null);
            message.setData(data);
            handler.sendMessage(message);
        }
    }
}
