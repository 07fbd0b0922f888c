/*
 * Serves as the base of the details-pane fragments. Two static factories turn a source type string
 * into the matching subclass and attach an argument Bundle, and the rest of the class reads that
 * Bundle back. When the host activity is created, the "type" argument sets the host's ContextType:
 * FILES for files, google_docs, box, dropbox, skydrive and evernote, IMAGES for gallery and
 * fb_albums, DEFAULT otherwise. Subclasses call showPermissionRequest to swap in the
 * permission-required screen, which relies on onActivityCreated having stored the host.
 */
package com.torrofen.printhand.ui;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.torrofen.printhand.ui.phone.ActivityPrinterDetails;
import com.hammermill.premium.R;

import com.torrofen.printservice.ContextType;

public class FragmentDetails extends Fragment {

    /**
     * Host cast in onActivityCreated; until then it is null, and showPermissionRequest falls back
     * to R.id.details.
     */
    private HostActivity detailsHost;

    /**
     * The caller's Bundle becomes the arguments, so "type" and "is_tablet" must already be in it
     * for getType2 and isTablet. A null type throws NullPointerException from the string switch,
     * and an unknown type gives FragmentDetailsBase.
     */
    public static FragmentDetails createForType(Bundle arguments, String type) {
        FragmentDetails fragment;
        switch (type) {
            case "web_pages":
                fragment = new FragmentDetailsWeb();
                break;
            case "calendar":
                fragment = new FragmentDetailsCalendar();
                break;
            // calendar and call_log share one fragment, which tells them apart by the "type"
            // argument.
            case "call_log":
                fragment = new FragmentDetailsCalendar();
                break;

            case "emails":
                fragment = new FragmentDetailsEmails();
                break;

            case "messages":
                fragment = new FragmentDetailsMessages();
                break;

            case "contacts":
                fragment = new FragmentDetailsContacts();
                break;

            case "fb_albums":
                fragment = new FragmentDetailsGallery();
                break;

            case "gallery":
                fragment = new FragmentDetailsGallery();
                break;

            case "files":
                fragment = new FragmentDetailsFiles();
                break;

            case "google_docs":
                fragment = new FragmentDetailsGDrive();
                break;

            case "gmail":
                fragment = new FragmentDetailsGmail();
                break;

            // All three cloud services share FragmentDetailsCloudService; unlike
            // createForTypeWithTablet, no "service" argument is added here.
            case "box":
            case "dropbox":
            case "skydrive":
                fragment = new FragmentDetailsCloudService();
                break;

            case "evernote":
                fragment = new FragmentDetailsEvernote();
                break;

            default:
                fragment = new FragmentDetailsBase();
                break;
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Builds a fresh Bundle with the type and tablet flag. Comparing against the literal first
     * means a null type reaches FragmentDetailsBase instead of throwing.
     */
    public static FragmentDetails createForTypeWithTablet(String type, boolean isTablet) {
        FragmentDetails fragment;


        Bundle args = new Bundle();
        args.putString("type", type);
        args.putBoolean("is_tablet", isTablet);

        if ("gallery".equals(type)) {
            fragment = new FragmentDetailsGallery();
            args.putString("type", "gallery");
        } else if ("files".equals(type)) {
            fragment = new FragmentDetailsFiles();
        } else if ("web_pages".equals(type)) {
            fragment = new FragmentDetailsWeb();
        } else if ("messages".equals(type)) {
            fragment = new FragmentDetailsMessages();
        } else if ("contacts".equals(type)) {
            fragment = new FragmentDetailsContacts();
        } else if ("gmail".equals(type)) {
            fragment = new FragmentDetailsGmail();
        } else if ("emails".equals(type)) {
            fragment = new FragmentDetailsEmails();
        } else if ("calendar".equals(type)) {
            fragment = new FragmentDetailsCalendar();
        } else if ("call_log".equals(type)) {
            fragment = new FragmentDetailsCalendar();
        } else if ("google_docs".equals(type)) {
            fragment = new FragmentDetailsGDrive();
        } else if ("fb_albums".equals(type)) {
            fragment = new FragmentDetailsGallery();
            args.putString("type", "fb_albums");
        } else if ("box".equals(type)) {
            fragment = new FragmentDetailsCloudService();
            args.putString("service", "box");
        } else if ("dropbox".equals(type)) {
            fragment = new FragmentDetailsCloudService();
            args.putString("service", "dropbox");
        } else if ("skydrive".equals(type)) {
            fragment = new FragmentDetailsCloudService();
            args.putString("service", "onedrive");
        } else if ("evernote".equals(type)) {
            fragment = new FragmentDetailsEvernote();
        } else{
            fragment = new FragmentDetailsBase();
        }

        fragment.setArguments(args);
        return fragment;
    }

    public void onSelectionCleared() {

    }


    /**
     * Returns "" when no arguments were set, and null when they lack "type"; either matches no
     * branch in onActivityCreated, giving ContextType.DEFAULT.
     */
    public String getType2() {
        return getArguments()!=null?getArguments().getString("type"):"";
    }

    /**
     * Unlike getType2, this needs arguments to be set; a Bundle without "is_tablet" gives false.
     */
    public boolean isTablet(){
        return getArguments().getBoolean("is_tablet");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        String type = getType2();


        // The cast requires the hosting activity to extend HostActivity.
        detailsHost = (HostActivity)getActivity();
        if ("files".equals(type) || "google_docs".equals(type) || "box".equals(type) || "dropbox".equals(type) || "skydrive".equals(type) || "evernote".equals(type)) {

            detailsHost.contextType = ContextType.FILES;

        } else if ("gallery".equals(type) || "fb_albums".equals(type)) {

            detailsHost.contextType = ContextType.IMAGES;

        } else{
            detailsHost.contextType = ContextType.DEFAULT;
        }
    }


    /**
     * Shows the permission-required screen in the details container
     */
    void showPermissionRequest(String[] permissions, int message) {
        // ActivityDetails and ActivityPrinterDetails hold the details in R.id.details_content; any
        // other host uses R.id.details.
        int containerId = ((detailsHost instanceof ActivityDetails) || (detailsHost instanceof ActivityPrinterDetails)) ? R.id.details_content : R.id.details;

        FragmentDetailsPermissionRequired.showPermissionDenied(getParentFragmentManager(), containerId, permissions,
            message, getType2(), getArguments(), null);
    }
}
