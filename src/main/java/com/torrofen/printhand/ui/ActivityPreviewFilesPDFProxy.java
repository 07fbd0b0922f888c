package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torrofen.printhand.App;

public class ActivityPreviewFilesPDFProxy extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent callingIntent = getIntent();
        // Forward to the PDF preview unless the default viewer is configured
        callingIntent.setClass(this, !((App) getApplicationContext()).getSettings().pdfViewer.getValue().equals("Default") ? ActivityPreviewFilesPDF.class : ActivityPreviewFiles.class);
        startActivity(callingIntent);
        finish();
    }
}
