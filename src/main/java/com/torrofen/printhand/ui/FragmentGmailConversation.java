/*
 * Shows one mail conversation in a WebView. onCreate starts a background thread that fetches the
 * thread's messages through the static details object and builds an HTML page with buildHtml and
 * appendMessage; the page is then loaded into the WebView on the UI thread. If three tries fail,
 * the host activity is finished with RESULT_CANCELED. Attachment links in the page point under
 * baseUrl; the WebViewClient catches them, downloads the file on a second worker thread and opens
 * a preview activity, while any other URL is handed to an outside app. The print button passes the
 * WebView to ActivityPreviewWebPages.renderWebPage.
 */
package com.torrofen.printhand.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.torrofen.printhand.gmail.Gmail;
import com.torrofen.printhand.ui.phone.ActivityDetails;
import com.hammermill.premium.R;
import logging.ErrorLogger;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class FragmentGmailConversation extends Fragment {
    /**
     * Splits an attachment URL on slashes, so the last piece is the "<message>-<attachment>"
     * segment.
     */
    private static final Pattern LINK_PARTS_PATTERN = Pattern.compile("/");
    /**
     * Splits that last segment into the message index and the attachment index.
     */
    private static final Pattern LINK_INTERNAL_PATTERN = Pattern.compile("-");
    /**
     * Matches from an opening script tag up to the nearest closing script tag, or to the end of
     * the input if there is none; [\s\S] lets the match run across line breaks.
     */
    private static final Pattern SCRIPT_BLOCK_PATTERN = Pattern.compile("<\\s*script\\b[\\s\\S]*?(<\\s*/\\s*script[^>]*>|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches single opening or closing tags of these elements, attributes included; for
     * non-script elements the text between the tags is kept.
     */
    private static final Pattern ACTIVE_TAG_PATTERN = Pattern.compile("<\\s*/?\\s*(script|iframe|frame|frameset|object|embed|applet|meta)\\b[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "on" after whitespace, a quote or a slash and before a word and "=", as in '
     * onclick='; group 1 keeps the separator, group 2 the rest of the name and the equals sign.
     */
    private static final Pattern EVENT_ATTR_PATTERN = Pattern.compile("([\\s\"'/])on(\\w+\\s*=)", Pattern.CASE_INSENSITIVE);
    /**
     * Matches "javascript:" or "vbscript:" in any case, with optional whitespace before the colon.
     */
    private static final Pattern SCRIPT_URL_PATTERN = Pattern.compile("(java|vb)script\\s*:", Pattern.CASE_INSENSITIVE);
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("MMM d, yyyy h:mm a", Locale.US);
    /**
     * Supplies the gmail client and refreshAccessToken to both worker threads, so it must be set
     * before onCreate runs.
     */
    public static FragmentDetailsGmail details;

    /**
     * Host activity that provides the progress and error UI and runOnUiThread for the worker
     * threads.
     */
    HostActivity activity;
    String threadId;
    /**
     * Filled by onCreate's worker; its indices are reused in element ids and in attachment links.
     */
    Gmail.Message2[] messages;
    private String baseUrl;
    private WebView webView;
    /**
     * Holds the most recently started background thread; each thread sets it back to null when it
     * ends.
     */
    private Thread worker;
    private String type;
    private String[] labelNames;
    private String title;

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        // Set before the container check because appendMessage and shouldOverrideUrlLoading both
        // build or test links against it.
        baseUrl = "file://" + requireContext().getExternalCacheDir();
        if (null == container) return null;

        View view = inflater.inflate(R.layout.fragment_email_conversation, container, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        activity = ((HostActivity) getActivity());

        webView = view.findViewById(R.id.web_view);
        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Only links written by appendMessage start with baseUrl; any other URL is treated
                // as external.
                if (url.startsWith(baseUrl)) {
                    // Attachment links end in "<message index>-<attachment index>"
                    String[] a = LINK_PARTS_PATTERN.split(url);
                    // Example: baseUrl + "/2-0" has "2-0" as its last segment, which splits into
                    // message 2 and attachment 0.
                    a = LINK_INTERNAL_PATTERN.split(a[a.length - 1]);
                    int message = Integer.parseInt(a[0]);
                    int attachment = Integer.parseInt(a[1]);
                    final Gmail.Attachment att = messages[message].attachments.get(attachment);
                    // Progress is shown before the thread starts; the thread hides it on every
                    // path.
                    activity.showProgress(getResources().getString(R.string.loading));
                    worker = new Thread() {
                        public void run() {
                            boolean ok = false;
                            boolean revoke;

                            // Up to three tries: an auth failure refreshes the token, other failures wait a second
                            for (int i = 0; i < 3; i++) {
                                revoke = false;
                                try {
                                    // Progress values arrive on the download thread and are posted
                                    // to the UI thread before updateProgress is called.
                                    details.gmail.downloadAttachment(att, new Gmail.ProgressListener() {
                                        @Override
                                        public void onProgress(final int value) {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.updateProgress(value);
                                                }
                                            });
                                        }
                                    });
                                    Intent intent = new Intent(Intent.ACTION_VIEW);

                                    // Picks the viewer from the MIME type (image or HTML), then
                                    // from a ".pdf" extension matched case-insensitively, and
                                    // otherwise falls back to the generic file preview.
                                    if (att.mimeType.startsWith("image/")) {
                                        intent.setClass(activity, ActivityPreviewImages.class);
                                    } else if (att.mimeType.startsWith("text/html")) {
                                        intent.setClass(activity, ActivityDetails.class);
                                    } else if (att.fileName.toLowerCase().endsWith(".pdf")) {
                                        intent.setClass(activity, ActivityPreviewFilesPDFProxy.class);
                                    } else {
                                        intent.setClass(activity, ActivityPreviewFiles.class);
                                    }
                                    // The viewer receives a file URI for the local path that the
                                    // finished download was written to.
                                    intent.setData(Uri.parse("file://" + details.gmail.getAttachmentPath(att)));

                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(intent);
                                    ok = true;
                                    // On success the loop ends at once with ok set to true.
                                    break;
                                } catch (Gmail.GmailAuthException e) {
                                    ErrorLogger.log(e);
                                    revoke = true;
                                } catch (Gmail.GmailException e) {
                                    ErrorLogger.log(e);
                                }
                                // An auth failure refreshes the token and retries without waiting;
                                // any other failure waits one second. A NullPointerException from
                                // the refresh ends the tries early and leaves ok false.
                                if (revoke) {
                                    try {
                                        details.refreshAccessToken();
                                    } catch (NullPointerException npe) {
                                        ErrorLogger.log(npe);
                                        break;
                                    }
                                } else {
                                    try {
                                        Thread.sleep(1000);
                                    } catch (InterruptedException e2) {
                                        ErrorLogger.log(e2);
                                    }
                                }
                            }

                            // Progress is hidden whether the download succeeded or not.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    activity.hideProgress();
                                }
                            });

                            // The error shows only when every try failed or the token refresh
                            // stopped the loop.
                            if (!ok) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        activity.showError(getString(R.string.gmail_error));
                                    }
                                });
                            }
                            worker = null;
                        }
                    };
                    worker.start();
                } else {
                    // External links go to a browsable ACTION_VIEW; if no app can handle them the
                    // failure is only logged.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        ErrorLogger.log(e);
                    }
                }
                // Returning true in both branches stops the WebView from navigating by itself.
                return true;
            }
        });

        view.findViewById(R.id.button_print).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prints the WebView's current content, together with the type and the title, from
                // and date strings from the fragment arguments.
                ActivityPreviewWebPages.renderWebPage(requireContext(),
                        webView,
                        type,
                        getArguments().getString("title"),
                        getArguments().getString("from"),
                        getArguments().getString("date"));
            }
        });

        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        // JavaScript is needed because the page's onclick handlers call uncollapse and
        // toggleHeader from script.js.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAllowFileAccessFromFileURLs(false);
        webView.getSettings().setAllowUniversalAccessFromFileURLs(false);

        webView.getSettings().setLoadWithOverviewMode(false);
        webView.getSettings().setUseWideViewPort(true);

        // Placeholder page until the worker posts the built conversation.
        String html = "<html><body><b>"+getResources().getString(R.string.loading)+"</b></body></html>";
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);

        return view;
    }

    /**
     * Only title, from and date are stored here; the type, thread_id and labels keys that onCreate
     * reads must be added to the same bundle by the caller.
     */
    public static FragmentGmailConversation newInstance(String title, String from, String date) {
        FragmentGmailConversation f = new FragmentGmailConversation();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("from", from);
        args.putString("date", date);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = ((HostActivity) getActivity());
        Bundle args = getArguments();
        type = args.getString("type");
        threadId = args.getString("thread_id");
        labelNames = args.getStringArray("labels");
        title = args.getString("title");

        // Fetches the thread off the UI thread, with the same three-try retry rule as the
        // attachment download.
        worker = new Thread() {
            @Override
            public void run() {
                boolean ok = false;
                boolean revoke;
                // Up to three tries: an auth failure refreshes the token, other failures wait a second
                for (int c = 0; c < 3; c++) {
                    revoke = false;
                    try {
                        // buildHtml runs on this worker thread; only loading the finished string
                        // is posted to the UI thread.
                        messages = details.gmail.getThreadMessages(threadId);
                        ok = true;
                        final String html = buildHtml();
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null);
                            }
                        });
                        break;
                    } catch (Gmail.GmailAuthException e) {
                        ErrorLogger.log(e);
                        revoke = true;
                    } catch (Gmail.GmailException e) {
                        ErrorLogger.log(e);
                    }
                    if (revoke) {
                        try {
                            details.refreshAccessToken();
                        } catch (NullPointerException npe) {
                            ErrorLogger.log(npe);
                            // Clears ok so that an aborted refresh still closes the activity.
                            ok = false;
                            break;
                        }
                    } else {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e2) {
                            ErrorLogger.log(e2);
                        }
                    }
                }
                // On failure the host activity is closed from this worker thread with
                // RESULT_CANCELED.
                if (!ok) {
                    activity.setResult(Activity.RESULT_CANCELED);
                    activity.finish();
                }
                worker = null;
            }
        };
        worker.start();
    }

    /**
     * Builds the full page: the head loads styles.css and script.js from assets, the title and
     * label header comes before the first message, and then each message follows in order.
     */
    private String buildHtml() {
        StringBuilder body = new StringBuilder();
        body.append("<html><head>");
        body.append("<meta name=\"viewport\" content=\"target-densitydpi=medium-dpi\">");
        body.append("<link type=\"text/css\" rel=\"stylesheet\" href=\"file:///android_asset/styles.css\">");
        body.append("<script type=\"text/javascript\" src=\"file:///android_asset/script.js\"></script>");
        body.append("</head><body>");
        // Read messages before the last one are collapsed and grouped behind a single link
        int collapsedCount = 0;
        for (int i = 0; i <= messages.length - 1; i++) {
            // The conversation header is written once, before the first message.
            if (i == 0) {
                body.append("<div class=\"conversationHeaderDiv\" style=\"width:auto\">");
                if (null != title) body.append(TextUtils.htmlEncode(title));
                body.append("<br><div id=\"labels\">");
                for (String label : labelNames) {
                    body.append("<span class=\"labelsDiv\">");
                    body.append(TextUtils.htmlEncode(label));
                    body.append("</span>&nbsp;");
                }
                body.append("</div></div>");
            }
            // Unread messages and the last message are shown expanded, and a link for any read run
            // before them is written first. Trace of read, read, unread, read, read: the unread
            // one emits "_collapsed0" with uncollapse('_collapsed0', 0, 1) and "2 read messages";
            // the last one emits "_collapsed3" with range 3..3 and "1 read message".
            if (messages[i].unread || i == messages.length - 1) {
                if (collapsedCount > 0) {
                    // The id and the uncollapse range come from the first and last index of the
                    // read run, which ends just before i.
                    String id = "_collapsed" + (i - collapsedCount);
                    body.append("<div id=\"").append(id).append("\">");
                    body.append("<a onClick=\"uncollapse('");
                    body.append(id).append("', ");
                    body.append(i - collapsedCount).append(", ");
                    body.append(i - 1);
                    body.append(")\">");
                    body.append("<div class=\"superCollapsedDiv size");
                    // The size class is "1", "2" or "n" for three or more collapsed messages.
                    body.append(collapsedCount == 1 ? "1" : collapsedCount == 2 ? "2" : "n");
                    body.append("\">");
                    body.append("<div class=\"superCollapsedLabel\">");
                    body.append(collapsedCount).append(" read message").append(collapsedCount > 1 ? "s" : "");
                    body.append("</div></div>");
                    body.append("</a></div>");
                }
                appendMessage(body, i, false);
                // Starts a new read run after each expanded message.
                collapsedCount = 0;
            } else {
                // Read messages are still written in full, only hidden, so uncollapse can reveal
                // them later.
                appendMessage(body, i, true);
                collapsedCount++;
            }
        }
        body.append("</body></html>");
        return body.toString();
    }

    // Removes scripts, embedded frames and objects, event handler attributes and script URLs from message markup
    private static String stripActiveContent(String body) {
        // A null body is returned as null.
        if (null == body) return null;
        // Whole script blocks are removed first so the tag-only pattern cannot leave script text
        // behind as visible text.
        body = SCRIPT_BLOCK_PATTERN.matcher(body).replaceAll("");
        body = ACTIVE_TAG_PATTERN.matcher(body).replaceAll("");
        // Renames event attributes rather than removing them, e.g. '<img onerror=x>' becomes '<img
        // x-onerror=x>'.
        body = EVENT_ATTR_PATTERN.matcher(body).replaceAll("$1x-on$2");
        // e.g. href="javascript:go()" becomes href="#go()".
        return SCRIPT_URL_PATTERN.matcher(body).replaceAll("#");
    }

    private void appendMessage(StringBuilder html, int i, boolean collapsed) {
        Gmail.Message2 m = messages[i];
        // The outer table id "mp_<i>" and the inline display:none on collapsed messages are what
        // uncollapse works with.
        html.append("<table id=\"mp_").append(i).append("\" border=\"0\" ").append(collapsed ? "style=\"display:none\" " : "").append("cellspacing=\"0\" cellpadding=\"0\" width=\"100%\"><tr><td class=\"headerDiv\">");
        html.append("<table border=\"0\" cellpadding=\"0\" width=\"100%\"><tr>");
        html.append("<td><img src=\"file:///android_asset/star_").append(m.starred ? "on" : "off").append(".png\"></td>");
        html.append("<td width=\"100%\" class=\"fromDiv\">&nbsp;");
        // toggleHeader gets "mes_<i>", the prefix shared by the _hl2, _snp and _msg parts below.
        html.append("<a onclick=\"toggleHeader('mes_").append(i).append("')\">");
        if (null != m.from) html.append(TextUtils.htmlEncode(m.from));
        html.append("</a></td>");
        if (m.attachments.size() > 0) {
            html.append("<td><img src=\"file:///android_asset/paperclip.png\"></td>");
        }
        html.append("<td nowrap=\"nowrap\">").append(DATE_FORMAT.format(m.date)).append("</td>");
        html.append("</tr></table>");
        html.append("<table id=\"mes_").append(i).append("_hl2\" ").append(collapsed ? "style=\"display:none\" " : "").append("border=\"0\" cellpadding=\"0\" width=\"100%\">");
        for (int j = 0; j < m.to.length; j++) {
            html.append("<tr>");
            // The "To:" label is shown on the first row only; later rows get a blank label cell.
            html.append("<td width=\"30px\" align=\"right\">").append(j == 0 ? "To:" : " ").append("</td>");
            html.append("<td>&nbsp;").append(TextUtils.htmlEncode(m.to[j])).append("</td>");
            html.append("</tr>");
        }
        for (int j = 0; j < m.cc.length; j++) {
            html.append("<tr>");
            html.append("<td width=\"30px\" align=\"right\">").append(j == 0 ? "Cc:" : " ").append("</td>");
            html.append("<td>&nbsp;").append(TextUtils.htmlEncode(m.cc[j])).append("</td>");
            html.append("</tr>");
        }
        for (int j = 0; j < m.bcc.length; j++) {
            html.append("<tr>");
            html.append("<td width=\"30px\" align=\"right\">").append(j == 0 ? "Bcc:" : " ").append("</td>");
            html.append("<td>&nbsp;").append(TextUtils.htmlEncode(m.bcc[j])).append("</td>");
            html.append("</tr>");
        }
        html.append("</table>");
        // The snippet is shown the opposite way to the body: visible when the message is collapsed
        // and hidden when it is expanded.
        html.append("<div id=\"mes_").append(i).append("_snp\" class=\"snpDiv\"").append(collapsed ? "" : " style=\"display:none\"").append(">");
        if (null != m.snippet) html.append(TextUtils.htmlEncode(m.snippet));
        html.append("</div>");
        html.append("</td><tr><td class=\"bodyCell\">");
        // The body is inserted as markup after stripActiveContent, while sender, recipients,
        // snippet and file names are HTML-encoded.
        html.append("<div id=\"mes_").append(i).append("_msg\" ").append(collapsed ? "style=\"display:none\" " : "").append("class=\"bodyDiv\">").append(stripActiveContent(m.body));
        if (m.attachments.size() > 0) {
            html.append("<hr>");
            for (int j = 0; j < m.attachments.size(); j++) {
                Gmail.Attachment att = m.attachments.get(j);
                // Link form baseUrl + "/<i>-<j>", which is the form shouldOverrideUrlLoading
                // splits.
                Uri link = Uri.parse(baseUrl + "/" + i + "-" + j);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(link, att.mimeType);
                // Resolves with the attachment's MIME type, so each type is checked separately.
                List<ResolveInfo> resolved = activity.getPackageManager().queryIntentActivities(
                        intent, PackageManager.GET_META_DATA);
                // Only link attachments that one of this app's own activities can open
                boolean canOpen = false;
                for (int k = 0; k < resolved.size(); k++) {
                    ActivityInfo ai = resolved.get(k).activityInfo;
                    // Counts a match only when the resolving activity's package name starts with
                    // this app's package name.
                    if (null != ai && ai.packageName.startsWith(activity.getPackageName())) {
                        canOpen = true;
                        break;
                    }
                }
                html.append("<div class=\"attachmentDiv\">");
                html.append("<img valign=\"middle\" src=\"file:///android_asset/attachment.png\">");
                html.append("&nbsp;&nbsp;&nbsp;");
                // Assigning location triggers shouldOverrideUrlLoading, which starts the download;
                // attachments without a match get no link.
                if (canOpen) html.append("<a onclick=\"location='").append(link.toString()).append("'\">");
                html.append("<b>").append(att.fileName == null ? null : TextUtils.htmlEncode(att.fileName)).append("</b>");
                if (canOpen) html.append("</a>");
                html.append("</div>");
            }
        }
        html.append("</div>");
        html.append("</td></tr></table>");
    }
}
