/*
 * Routes an incoming intent either to a details screen or on to a preview activity. A stream or
 * text shared with ACTION_SEND, or a URI sent with ACTION_VIEW, can set type to web_pages, forward
 * the intent to a file or PDF preview, or send image links to ActivityPreviewImages. Once a type
 * is settled, the activity shows a FragmentDetails or a permission-denied fragment and passes the
 * intent details in the fragment arguments. With no type, it finishes.
 */
package com.torrofen.printhand.ui.phone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.ActivityPreviewFiles;
import com.torrofen.printhand.ui.ActivityPreviewFilesPDFProxy;
import com.torrofen.printhand.ui.ActivityPreviewImages;
import com.torrofen.printhand.ui.FragmentDetails;
import com.torrofen.printhand.ui.FragmentDetailsPermissionRequired;
import com.torrofen.printhand.ui.HostActivity;
import com.hammermill.premium.R;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import logging.ErrorLogger;
import app.ui.DisplayUtils;
import util.DateFormatter;

public class ActivityDetails extends HostActivity {

    /**
     * Starts from the "type" extra and may be replaced by the intent handling in onCreate. It
     * selects both the title and the fragment.
     */
    private String type;
    /**
     * Set to "ACTION_SEND" or "ACTION_VIEW" when the intent has that action, otherwise left null.
     * It reaches the fragment as intentAction.
     */
    private String intentAction;
    private String mimeType;
    private Uri data;

    /**
     * Collects substrings that end in a common image extension. Each match is a run of
     * non-whitespace characters ending at an extension. For example, "see a.png and
     * b.jpg" yields two entries, "a.png" and "b.jpg".
     */
    private ArrayList<String> extractImageUrls(String text) {
        ArrayList<String> links = new ArrayList<>();

        // The reluctant \S+? stops at the first extension followed by a word boundary. Matching is
        // case sensitive, so "a.PNG" and "a.pngx" produce no entry.
        String regex = "(\\S+?(\\.jpg|\\.jpeg|\\.bmp|\\.png|\\.gif))\\b";
        Pattern patten = Pattern.compile(regex);
        Matcher matcher = patten.matcher(text);

        while (matcher.find()) {
            String urlStr = matcher.group();
            links.add(urlStr);
        }
        return links;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);




        type = getIntent().getStringExtra("type");
        Intent intent = getIntent();


        mimeType = getIntent().getType();
        data = null;
        if (Intent.ACTION_SEND.equals(intent.getAction())) {
            intentAction = "ACTION_SEND";
            Bundle bundle = intent.getExtras();
            Object extra;
            if (bundle != null && bundle.get(Intent.EXTRA_STREAM) != null) {
                data = (Uri) bundle.get(Intent.EXTRA_STREAM);
                // A stream shared as text/html is kept as data for the web pages screen. Any other
                // stream is forwarded by its path suffix to the PDF proxy or the general file
                // preview. This activity still carries on with the rest of onCreate afterwards.
                if (mimeType != null && mimeType.equals("text/html")) {
                    type = "web_pages";
                } else {
                    String path = data.getPath();
                    if (path != null && path.toLowerCase().endsWith(".pdf")) {
                        intent.setClass(this, ActivityPreviewFilesPDFProxy.class);
                    } else {
                        intent.setClass(this, ActivityPreviewFiles.class);
                    }
                    startActivity(intent);
                }
            }

            // Check if sending txt where looking for image link inside
            String text = null;
            if (bundle != null) {
                extra = bundle.get(Intent.EXTRA_TEXT);
            } else {
                extra = null;
            }

            if (extra != null) {
                text = extra.toString();
            }
            // Shared text containing image names, such as "look at a.jpg", is forwarded to
            // ActivityPreviewImages as a gallery, carrying both the raw strings and Uri copies.
            // Text without such names, and any text/html text, falls back to web_pages.
            if (text != null) {
                if (mimeType != null && mimeType.equals("text/html")) {
                    type = "web_pages";
                } else {
                    ArrayList<String> imageUrl = extractImageUrls(text);

                    if (!imageUrl.isEmpty()) {
                        intent.putExtra("type", "gallery");
                        // Add our image link open imageview activity
                        intent.putExtra("image_url", imageUrl);
                        // The built image preview takes its pictures as a Uri list in EXTRA_STREAM
                        // (downloading http ones).
                        ArrayList<Uri> imageUris = new ArrayList<>();
                        for (String url : imageUrl) {
                            imageUris.add(Uri.parse(url));
                        }
                        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);
                        // The action is cleared before forwarding, so the started activity
                        // receives no ACTION_SEND action.
                        intent.setAction(null);
                        intent.setClass(this, ActivityPreviewImages.class);
                        startActivity(intent);

                    } else {
                        type = "web_pages";
                    }
                }
            } else if ("text/html".equals(mimeType)) {
                if (intent.getData() != null) {
                    data = intent.getData();
                    type = "web_pages";
                }
            }

        }
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            intentAction = "ACTION_VIEW";
            data = intent.getData();
            if (data != null) {
                type = "web_pages";
            }
        }
        if (type != null) {
            // On large screens only web_pages and permission_denied are shown here. Any other type
            // finishes the activity at once.
            if(DisplayUtils.isLargeScreen(this) && !"web_pages".equals(type)){
                if(!"permission_denied".equals(type)) {
                    finish();
                    return;
                }
            }
            setContentView(R.layout.activity_details);



            String typeKey = String.valueOf(type != null ? type : getIntent().getStringExtra("type"));
            // The Integer looked up for typeKey is unboxed, so every type reaching this line needs
            // an entry in DateFormatter.titles.
            int icon = DateFormatter.titles.get(typeKey);
            String title = getResources().getString(icon);

            getTitleBar().setTitle(title);

            // Runs only on first creation. After recreation the fragment manager restores the
            // existing fragment, and adding another would stack a second copy.
            if (savedInstanceState == null) {

                if ("permission_denied".equals(type)) {
                    String[]  permissions = intent.getStringArrayExtra("permissions");
                    int rationaleId = intent.getIntExtra("rationale",0);
                    String sourceType = intent.getStringExtra("source_type");
                    Intent oldIntent = intent.getParcelableExtra("old_intent");
                    FragmentDetailsPermissionRequired.showPermissionDenied(getSupportFragmentManager(),
                            R.id.details_content, permissions, rationaleId, sourceType, null, oldIntent);
                }else{

                    Fragment fragment = FragmentDetails.createForTypeWithTablet(type, false);
                    // The fragment's arguments are replaced by the intent extras, so the service
                    // value set by createForTypeWithTablet is copied across first. intentData
                    // becomes an empty string when there is no URI.
                    Bundle bundle = (Bundle) getIntent().getExtras();
                    if(bundle == null){
                        bundle = new Bundle();
                    }
                    bundle.putString("type", type);
                    bundle.putString("service", fragment.getArguments().getString("service"));
                    bundle.putString("intentAction", intentAction);
                    bundle.putString("intentType", mimeType);
                    bundle.putString("intentData", data != null ? data.toString() : "");
                    fragment.setArguments(bundle);
                    try {
                        getSupportFragmentManager().beginTransaction().add(R.id.details_content, fragment).commit();
                    } catch (Exception e) {
                        ErrorLogger.log(e);
                    }

                }
            }

        } else {
            finish();
        }
    }
}
