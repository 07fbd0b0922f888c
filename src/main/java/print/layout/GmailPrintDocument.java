/*
 * Turns a SenderMessageList into one HTML page and prints it through a wrapped HtmlPrintDocument.
 * The constructor walks the messages once. It writes one table per message, holding header rows,
 * the body and an attachment list, then hands the finished HTML to the wrapped document.
 * Rendering, print options and the layout values sent to analytics are all read back from that
 * wrapped document. The attachment icon is encoded on first use and reused for every later
 * attachment row in every message.
 */
package print.layout;

import kotlin.collections.CollectionsKt;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableKt;
import kotlin.io.encoding.Base64;

import app.analytics.AnalyticsLogger;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.conversations.SenderMessageList;

import java.io.ByteArrayOutputStream;
import java.util.List;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import options.MediaCapabilities;
import options.ResolutionOption;

import app.printing.PreviewSource;

import com.hammermill.premium.R;

public final class GmailPrintDocument extends BasePrintDocument {

    private final Application app;
    private final SenderMessageList gmailData;
    private final HtmlPrintDocument htmlDocument;
    /**
     * Base64 text of the attachment icon as PNG, computed once when first read and shared by all
     * attachment rows; it holds an empty string when the drawable cannot be loaded.
     */
    private final Lazy iconBase64;
    private final String name;
    private final String printMode;
    /**
     * The wrapped HTML document's option list, captured once after that document is built and
     * returned unchanged by getOptions.
     */
    private final List pages;

    public GmailPrintDocument(Application app, SenderMessageList gmailData, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(gmailData, "gmailData");
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        this.gmailData = gmailData;
        // Assigned before the HTML loop because attachment rows call getIconDataUri, which reads
        // this field.
        this.iconBase64 = LazyKt.lazy(() -> createIconBase64(this));
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>");
        htmlBuilder.append("<body>");
        // Each message becomes its own full-width table, and the list order is the order on the
        // page.
        for (SenderMessageList.Message message : (List<SenderMessageList.Message>) gmailData.getMessages()) {
            htmlBuilder.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td>");
            // The label, space and formatted sender are encoded together, so the angle brackets
            // around an address come out as entities rather than tags.
            htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.from_label) + " " + formatAddress(message.getFrom())));
            htmlBuilder.append("</td>");
            htmlBuilder.append("<td align=\"right\">");
            htmlBuilder.append(formatDate(message.getDate()));
            htmlBuilder.append("</td>");
            htmlBuilder.append("</tr>");
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td colspan=\"2\">");
            // Recipients are joined with a comma and a space; a limit of -1 means no truncation,
            // so the ellipsis argument never appears.
            htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.to_label) + " " + CollectionsKt.joinToString(message.getTo(), ", ", "", "", -1, "...", emailAddress -> formatToAddress(this, (SenderMessageList.EmailAddress) emailAddress))));
            htmlBuilder.append("</td>");
            htmlBuilder.append("</tr>");
            // Cc, Bcc and Subject rows are written only when they have content, while the To row
            // is always written, even for an empty list, where it shows only the label.
            if (!message.getCc().isEmpty()) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\">");
                htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.cc_label) + " " + CollectionsKt.joinToString(message.getCc(), ", ", "", "", -1, "...", emailAddress -> formatCcAddress(this, (SenderMessageList.EmailAddress) emailAddress))));
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            if (!message.getBcc().isEmpty()) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\">");
                htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.bcc_label) + " " + CollectionsKt.joinToString(message.getBcc(), ", ", "", "", -1, "...", emailAddress -> formatBccAddress(this, (SenderMessageList.EmailAddress) emailAddress))));
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            if (message.getSubject().length() > 0) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\">");
                htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.subject_label) + " " + message.getSubject()));
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\" style=\"padding-left:12;padding-right:12\">");
                // Unlike the header rows, the body text goes in without htmlEncode, so any markup
                // it contains is rendered as HTML.
                htmlBuilder.append(message.getText());
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            if (!message.getAttachments().isEmpty()) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\" style=\"padding-left:12;padding-right:12\">");
                {
                    htmlBuilder.append("<hr style=\"width:50%;text-align:left;margin-left:0\">");
                    htmlBuilder.append("<table>");
                    for (String att : (List<String>) message.getAttachments()) {
                        htmlBuilder.append("<tr>");
                        htmlBuilder.append("<td>");
                        // Every attachment row embeds the same cached Base64 string, so the icon
                        // bytes repeat once per attachment in the HTML.
                        htmlBuilder.append("<img width=\"16\" height=\"16\" src=\"data:image/png;base64," + getIconDataUri() + "\">");
                        htmlBuilder.append("</td>");
                        htmlBuilder.append("<td width=\"8\"></td>");
                        htmlBuilder.append("<td>");
                        htmlBuilder.append(TextUtils.htmlEncode(att));
                        htmlBuilder.append("</td>");
                        htmlBuilder.append("</tr>");
                    }
                    htmlBuilder.append("</table>");
                }
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            htmlBuilder.append("</table>");
            // Separator between messages, but not after the last one
            if (!Intrinsics.areEqual(message, CollectionsKt.last(gmailData.getMessages()))) {
                // The check compares with equals against the list's last element, so any earlier
                // message equal to the last one also gets no separator.
                htmlBuilder.append("<br/><hr><br/>");
            }
        }
        htmlBuilder.append("</body>").append("</html>");
        Unit unit = Unit.INSTANCE;
        String htmlText = htmlBuilder.toString();
        // All later rendering and option queries go through this document, so it must exist before
        // pages is read below.
        this.htmlDocument = new HtmlPrintDocument(app, htmlText, null, source);
        // Fixed values returned by getContentType and getSettingsKey.
        this.name = "gmail";
        this.printMode = "DEFAULT";
        this.pages = htmlDocument.getOptions();
    }

    // Flags 21: show date, time and year
    private final String formatDate(long date) {
        String formatDateTime = DateUtils.formatDateTime(this.app, date, 21);
        Intrinsics.checkNotNullExpressionValue(formatDateTime, "formatDateTime(...)");
        return formatDateTime;
    }

    private final String formatAddress(SenderMessageList.EmailAddress emailAddress) {
        CharSequence name = emailAddress.getName();
        // An empty name counts as missing and gives the bare email; otherwise name N with email E
        // gives "N <E>".
        name = (name.length() == 0) ? null : name;
        if (name != null) {
            String str = emailAddress.getName() + " <" + emailAddress.getEmail() + ">";
            if (str != null) {
                return str;
            }
        }
        return emailAddress.getEmail();
    }

    private static final String createIconBase64(GmailPrintDocument instance) {
        // Yields an empty string when the drawable is missing; the icon is scaled to 16x16 to
        // match the img size used in the HTML.
        Drawable drawableIcon = AppCompatResources.getDrawable(instance.app, R.drawable.attachment_icon);
        String result = "";
        if (drawableIcon != null) {
            Bitmap iconBitmap = DrawableKt.toBitmap(drawableIcon, 16, 16, null);
            if (iconBitmap != null) {
                Base64.Default encoder = Base64.Default;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // PNG is lossless, so the quality value of 100 has no effect on the output.
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] pngBytes = baos.toByteArray();
                Intrinsics.checkNotNullExpressionValue(pngBytes, "toByteArray(...)");
                // Uses the standard Base64 alphabet with padding, which is what the data URI built
                // in the constructor expects.
                String encoded = encoder.encode(pngBytes, 0, pngBytes.length);
                if (encoded != null) {
                    result = encoded;
                }
            }
        }
        return result;
    }

    private final String getIconDataUri() {
        // The first call runs createIconBase64 and later calls return the cached string, so a
        // missing icon stays empty for the whole document.
        return (String) this.iconBase64.getValue();
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        // The layout fields come from the wrapped HTML document, and the message count is sent as
        // a decimal string.
        return new AnalyticsLogger.PrintJob2.GmailContent(getSource(), this.htmlDocument.getOrientation().getValue(), this.htmlDocument.getMargin().getValue(), this.htmlDocument.getContentArea().getValue(), String.valueOf(this.gmailData.getMessages().size()));
    }

    @Override
    public void renderPages(MediaCapabilities.PaperSize paper, ResolutionOption.Resolution printout, PreviewSource.RenderCallback renderPagesConsumer) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printout, "printout");
        Intrinsics.checkNotNullParameter(renderPagesConsumer, "renderPagesConsumer");
        // Pagination and drawing are left entirely to the HTML document built in the constructor.
        this.htmlDocument.render(paper, printout, renderPagesConsumer);
    }

    @Override
    public String getContentType() {
        return this.name;
    }

    @Override
    public String getSettingsKey() {
        return this.printMode;
    }

    /**
     * The To, Cc and Bcc formatters behave the same way: each passes one recipient to
     * formatAddress so that joinToString can build the row.
     */
    private static final CharSequence formatToAddress(GmailPrintDocument instance, SenderMessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return instance.formatAddress(it);
    }

    private static final CharSequence formatCcAddress(GmailPrintDocument instance, SenderMessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return instance.formatAddress(it);
    }

    private static final CharSequence formatBccAddress(GmailPrintDocument instance, SenderMessageList.EmailAddress it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return instance.formatAddress(it);
    }

    @Override
    public List getOptions() {
        return this.pages;
    }
}
