/*
 * Lays out a horizontal row in code: an icon, a name label taking the spare width, a hidden
 * indeterminate spinner, and the button. The icon and the name's string resource are looked up by
 * the service key in NetworkUtils.sourceIcons and DateFormatter.titles. The button only reports
 * clicks; the row changes its look only when its owner calls setScanning, setButtonEnabled or
 * setAuthorised.
 */
package com.torrofen.printhand.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.hammermill.premium.R;

import app.ui.DisplayUtils;
import app.ui.NetworkUtils;
import util.DateFormatter;

/**
 * A row of the cloud services settings: the service's icon and name and a button that signs in or,
 * when signed in, signs out. While a sign-in or sign-out runs, a spinner takes the button's place.
 * The service is named by its source key ("google_docs", "facebook", "box", "dropbox", "skydrive",
 * "evernote").
 */
public class CloudServiceButton extends LinearLayout {

    /** Told of a click on the button, with the service's key and whether it is signed in. */
    public interface OnAuthClickListener {
        void onAuthClick(String tag, boolean isAuthorised);
    }

    private final String service;
    private final Button button;
    private final ProgressBar progress;
    private boolean authorised;
    /**
     * At most one listener; while it is null, clicks do nothing.
     */
    private OnAuthClickListener listener;

    public CloudServiceButton(Context context, String service, boolean authorised) {
        super(context);
        this.service = service;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        int padding = DisplayUtils.dpToPx(12);
        setPadding(padding, padding, padding, padding);

        ImageView icon = new ImageView(context);
        Integer iconId = NetworkUtils.sourceIcons.get(service);
        // A service without an entry keeps an empty icon view, still sized below, so the names
        // stay aligned.
        if (iconId != null) {
            icon.setImageResource(iconId);
        }
        int iconSize = DisplayUtils.dpToPx(32);
        LayoutParams iconParams = new LayoutParams(iconSize, iconSize);
        iconParams.rightMargin = padding;
        addView(icon, iconParams);

        TextView name = new TextView(context);
        Integer titleId = DateFormatter.titles.get(service);
        // Falls back to the raw key when the key has no title resource.
        name.setText(titleId != null ? context.getString(titleId) : service);
        addView(name, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        progress = new ProgressBar(context);
        progress.setIndeterminate(true);
        progress.setVisibility(View.GONE);
        addView(progress, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        button = new Button(context);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Reads the field at click time, so the listener gets the state last set by
                    // setAuthorised, not the one passed to the constructor.
                    listener.onAuthClick(CloudServiceButton.this.service, CloudServiceButton.this.authorised);
                }
            }
        });
        addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // Runs last because it sets the button's text, so the button has to exist already.
        setAuthorised(authorised);
    }

    public void setOnAuthClickListener(OnAuthClickListener listener) {
        this.listener = listener;
    }

    /** Signed in: the button signs out; otherwise it signs in. */
    public void setAuthorised(boolean authorised) {
        this.authorised = authorised;
        // Changes only the text; the state reported on the next click comes from the field set
        // just above.
        button.setText(authorised ? R.string.sign_out : R.string.sign_in);
    }

    public boolean isAuthorised() {
        return authorised;
    }

    /** Off while a sign-in started from the button waits for its result. */
    public void setButtonEnabled(boolean enabled) {
        button.setEnabled(enabled);
    }

    /** Shows the spinner in the button's place while a sign-in or sign-out runs. */
    public void setScanning(boolean scanning) {
        // The two views swap, so exactly one of spinner and button shows at a time.
        progress.setVisibility(scanning ? View.VISIBLE : View.GONE);
        button.setVisibility(scanning ? View.GONE : View.VISIBLE);
    }
}
