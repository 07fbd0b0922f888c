package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;
import com.torrofen.printhand.PrintHand;

public class ActivityPreviewFilesPDFProxy extends Activity {
    /** The preview this proxy forwards to: the PDF preview unless the default viewer is configured. */
    public static Class<? extends Activity> getActivityClass() {
        return !((App) PrintHand.getContext()).getEngineSettings().getPdfRenderer().equals("Default") ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callingIntent = getIntent();
        // Forward to the PDF preview unless the default viewer is configured
        callingIntent.setClass(this, !((App) getApplicationContext()).getEngineSettings().getPdfRenderer().equals("Default") ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class);
        startActivity(callingIntent);
        finish();
    }
}
