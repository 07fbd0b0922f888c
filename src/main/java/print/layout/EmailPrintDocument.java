/*
 * Turns a MessageList into one HTML page, then hands layout, page options and rendering to an
 * HtmlPrintDocument. The constructor builds all the markup up front. Each message gets a table
 * with From and To rows, optional Cc, Bcc and Subject rows, the body text and a list of
 * attachments with an inline base64 icon, and a rule separates one message from the next. The
 * HtmlPrintDocument built from that markup supplies the options, orientation, margin and content
 * area this class reports, and renderPages simply forwards to it. The attachment icon is built
 * lazily, at most once, the first time an attachment row needs it.
 */
package print.layout;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;

import kotlin.collections.CollectionsKt;

import app.analytics.AnalyticsLogger.PrintJob2.ContentInfo;
import app.analytics.AnalyticsLogger.PrintJob2.EmailContent;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.conversations.MessageList;

import kotlin.jvm.internal.Intrinsics;

import options.MediaCapabilities.PaperSize;
import options.ResolutionOption.Resolution;

import app.printing.PreviewSource.RenderCallback;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableKt;
import kotlin.io.encoding.Base64;

import java.io.ByteArrayOutputStream;
import java.util.List;

import com.hammermill.premium.R;

public final class EmailPrintDocument extends BasePrintDocument {
    private final Application app;
    private final MessageList emailData;
    /**
     * Computed on the first getIconBase64 call, which only happens when some message has
     * attachments; every later attachment row reuses the same string.
     */
    private final Lazy iconBase64Lazy;
    private final HtmlPrintDocument htmlDocument;
    /**
     * Captured once from htmlDocument at construction; getOptions hands back this same list
     * object.
     */
    private final List pages;
    private final String type;
    private final String printerName;

    public EmailPrintDocument(Application app, MessageList emailData, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(emailData, "emailData");
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        this.emailData = emailData;
        // The lambda reads this.app, so app must be assigned before the message loop below first
        // triggers the lazy value.
        this.iconBase64Lazy = LazyKt.lazy(() -> createIconBase64(this));
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<body>");
        for (MessageList.Message message : emailData.getMessages()) {
            html.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            html.append("<tr>");
            html.append("<td>");
            html.append(
                    TextUtils.htmlEncode(
                            app.getString(R.string.from_label) + " " + CollectionsKt.joinToString(message.getFrom(), ", ", "", "", -1, "...", (addr) -> formatFromAddress(this, addr))
                    )
            );
            html.append("</td>");
            html.append("<td align=\"right\">");
            // The formatted date is inserted without encoding.
            html.append(formatDate(message.getDate()));
            html.append("</td>");
            html.append("</tr>");
            html.append("<tr>");
            html.append("<td colspan=\"2\">");
            html.append(
                    TextUtils.htmlEncode(
                            app.getString(R.string.to_label) + " " + CollectionsKt.joinToString(message.getTo(), ", ", "", "", -1, "...", (addr) -> formatToAddress(this, addr))
                    )
            );
            html.append("</td>");
            html.append("</tr>");
            // Cc and Bcc rows appear only for non-empty lists, whereas From and To rows are always
            // written, even with no addresses.
            if (!message.getCc().isEmpty()) {
                html.append("<tr>");
                html.append("<td colspan=\"2\">");
                html.append(
                        TextUtils.htmlEncode(
                                app.getString(R.string.cc_label) + " " + CollectionsKt.joinToString(
                                        message.getCc(), ", ", "", "", -1, "...", (addr) -> formatCcAddress(this, addr)
                                )
                        )
                );
                html.append("</td>");
                html.append("</tr>");
            }
            if (!message.getBcc().isEmpty()) {
                html.append("<tr>");
                html.append("<td colspan=\"2\">");
                html.append(
                        TextUtils.htmlEncode(
                                app.getString(R.string.bcc_label) + " " + CollectionsKt.joinToString(
                                        message.getBcc(), ", ", "", "", -1, "...", (addr) -> formatBccAddress(this, addr)
                                )
                        )
                );
                html.append("</td>");
                html.append("</tr>");
            }
            // An empty subject skips the whole row rather than printing a bare label.
            if (message.getSubject().length() > 0) {
                html.append("<tr>");
                html.append("<td colspan=\"2\">");
                html.append(
                        TextUtils.htmlEncode(app.getString(R.string.subject_label) + " " + message.getSubject())
                );
                html.append("</td>");
                html.append("</tr>");
            }
            html.append("<tr>");
            html.append("<td colspan=\"2\" style=\"padding-left:12;padding-right:12\">");
            // The body is inserted as-is, so any HTML it contains is rendered as markup, unlike
            // the encoded header rows.
            html.append(message.getText());
            html.append("</td>");
            html.append("</tr>");
            if (!message.getAttachments().isEmpty()) {
                html.append("<tr>");
                html.append("<td colspan=\"2\" style=\"padding-left:12;padding-right:12\">");
                html.append("<hr style=\"width:50%;text-align:left;margin-left:0\">");
                html.append("<table>");
                for (String attachment : message.getAttachments()) {
                    html.append("<tr>");
                    html.append("<td>");
                    // Each attachment row embeds the same cached PNG as a data URI at 16x16, the
                    // size the bitmap is drawn at.
                    html.append("<img width=\"16\" height=\"16\" src=\"data:image/png;base64," + getIconBase64() + "\">");
                    html.append("</td>");
                    html.append("<td width=\"8\"></td>");
                    html.append("<td>");
                    html.append(TextUtils.htmlEncode(attachment));
                    html.append("</td>");
                    html.append("</tr>");
                }
                html.append("</table>");
                html.append("</td>");
                html.append("</tr>");
            }
            html.append("</table>");
            // separator between messages, not after the last one
            if (!Intrinsics.areEqual(message, CollectionsKt.last(emailData.getMessages()))) {
                html.append("<br/><hr><br/>");
            }
        }

        html.append("</body>")
            .append("</html>");

        Unit unit = Unit.INSTANCE;
        String stringHtml = html.toString();
        // Built only after the markup is complete, because pages are read from this document
        // immediately afterwards.
        this.htmlDocument = new HtmlPrintDocument(app, stringHtml, null, source);
        this.pages = htmlDocument.getOptions();
        // Fixed values returned by getContentType and getSettingsKey.
        this.type = "email";
        this.printerName = "DEFAULT";
    }

    /**
     * Formats the millisecond timestamp using the application context, so the output follows the
     * device's locale settings.
     */
    private String formatDate(long date) {
        String formatted = DateUtils.formatDateTime(this.app, date, 21);
        Intrinsics.checkNotNullExpressionValue(formatted, "formatDateTime(...)");
        return formatted;
    }

    private String formatAddress(MessageList.EmailAddress address) {
        CharSequence name = address.getName();
        CharSequence nonEmptyName = name.length() == 0 ? null : name;
        if (nonEmptyName != null) {
            String formatted = address.getName() + " <" + address.getEmail() + ">";
            return formatted;
        }
        return address.getEmail();
    }

    // Attachment icon as a base64 PNG, or "" when it cannot be drawn
    private static String createIconBase64(final EmailPrintDocument emailPrintDocument) {
        // Each null along the way (no drawable, no bitmap, no encoded text) falls through to the
        // empty-string return. The bitmap size matches the img tag's 16x16.
        Drawable icon = AppCompatResources.getDrawable(emailPrintDocument.app, R.drawable.attachment_icon);
        if (icon != null) {
            Bitmap bitmap = DrawableKt.toBitmap(icon, 16, 16, null);
            if (bitmap != null) {
                Base64.Default codec = Base64.Default;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bytes = stream.toByteArray();
                String encoded = codec.encode(bytes, 0, bytes.length);
                if (encoded != null) {
                    return encoded;
                }
            }
        }
        return "";
    }

    /**
     * The first call runs createIconBase64 and caches the result; later calls return the cached
     * string.
     */
    private String getIconBase64() {
        return (String)this.iconBase64Lazy.getValue();
    }

    /**
     * Each of the four header rows has its own identical adapter; each one checks for null and
     * then delegates to formatAddress.
     */
    private static CharSequence formatFromAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    private static CharSequence formatToAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    private static CharSequence formatCcAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    private static CharSequence formatBccAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    @Override
    public ContentInfo getContentInfo() {
        // Reads the HTML document's current orientation, margin and content area at call time, and
        // reports the message count as a string.
        return new EmailContent(this.getSource(), this.htmlDocument.getOrientation().getValue(), this.htmlDocument.getMargin().getValue(), this.htmlDocument.getContentArea().getValue(), String.valueOf(this.emailData.getMessages().size()));
    }

    @Override
    public List getOptions() {
        return this.pages;
    }

    @Override
    public String getContentType() {
        return this.type;
    }

    @Override
    public String getSettingsKey() {
        return this.printerName;
    }

    @Override
    public void renderPages(PaperSize paper, Resolution printout, RenderCallback renderPagesConsumer) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printout, "printout");
        Intrinsics.checkNotNullParameter(renderPagesConsumer, "renderPagesConsumer");
        this.htmlDocument.render(paper, printout, renderPagesConsumer);
    }
}
