package print.layout;

import S5.p_2;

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
    private final Lazy iconBase64;
    private final String name;
    private final String printMode;
    private final List pages;

    public GmailPrintDocument(Application app, SenderMessageList gmailData, String source) {
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(gmailData, "gmailData");
        Intrinsics.checkNotNullParameter(source, "source");
        super(source);
        this.app = app;
        this.gmailData = gmailData;
        this.iconBase64 = LazyKt.lazy(() -> createIconBase64(this));
        StringBuilder htmlBuilder = new StringBuilder();
        htmlBuilder.append("<html>");
        htmlBuilder.append("<body>");
        for (SenderMessageList.Message message : (List<SenderMessageList.Message>) gmailData.getMessages()) {
            htmlBuilder.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td>");
            htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.text_from) + " " + formatAddress(message.getFrom())));
            htmlBuilder.append("</td>");
            htmlBuilder.append("<td align=\"right\">");
            htmlBuilder.append(formatDate(message.getDate()));
            htmlBuilder.append("</td>");
            htmlBuilder.append("</tr>");
            htmlBuilder.append("<tr>");
            htmlBuilder.append("<td colspan=\"2\">");
            htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.text_to) + " " + p_2.c0(message.getTo(), null, null, null, 0, null, emailAddress -> formatToAddress(this, (SenderMessageList.EmailAddress) emailAddress), 31, null)));
            htmlBuilder.append("</td>");
            htmlBuilder.append("</tr>");
            if (!message.getCc().isEmpty()) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\">");
                htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.text_cc) + " " + p_2.c0(message.getCc(), null, null, null, 0, null, emailAddress -> formatCcAddress(this, (SenderMessageList.EmailAddress) emailAddress), 31, null)));
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            if (!message.getBcc().isEmpty()) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\">");
                htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.text_bcc) + " " + p_2.c0(message.getBcc(), null, null, null, 0, null, emailAddress -> formatBccAddress(this, (SenderMessageList.EmailAddress) emailAddress), 31, null)));
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            if (message.getSubject().length() > 0) {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\">");
                htmlBuilder.append(TextUtils.htmlEncode(app.getString(R.string.text_subject) + " " + message.getSubject()));
                htmlBuilder.append("</td>");
                htmlBuilder.append("</tr>");
            }
            {
                htmlBuilder.append("<tr>");
                htmlBuilder.append("<td colspan=\"2\" style=\"padding-left:12;padding-right:12\">");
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
            if (!Intrinsics.areEqual(message, p_2.e0(gmailData.getMessages()))) {
                htmlBuilder.append("<br/><hr><br/>");
            }
        }
        htmlBuilder.append("</body>").append("</html>");
        Unit unit = Unit.INSTANCE;
        String htmlText = htmlBuilder.toString();
        this.htmlDocument = new HtmlPrintDocument(app, htmlText, null, source);
        this.name = "gmail";
        this.printMode = "DEFAULT";
        this.pages = htmlDocument.getPages();
    }

    // Flags 21: show date, time and year
    private final String formatDate(long date) {
        String formatDateTime = DateUtils.formatDateTime(this.app, date, 21);
        Intrinsics.checkNotNullExpressionValue(formatDateTime, "formatDateTime(...)");
        return formatDateTime;
    }

    private final String formatAddress(SenderMessageList.EmailAddress emailAddress) {
        CharSequence name = emailAddress.getName();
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
        Drawable drawableIcon = k.a_2.b(instance.app, R.drawable.ic_attach_file_24);
        String result = "";
        if (drawableIcon != null) {
            Bitmap iconBitmap = H.b_2.c(drawableIcon, 16, 16, null, 4, null);
            if (iconBitmap != null) {
                d6.a_2.a_3 encoder = d6.a_2.d;
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                iconBitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
                byte[] pngBytes = baos.toByteArray();
                Intrinsics.checkNotNullExpressionValue(pngBytes, "toByteArray(...)");
                String encoded = d6.a_2.n(encoder, pngBytes, 0, 0, 6, null);
                if (encoded != null) {
                    result = encoded;
                }
            }
        }
        return result;
    }

    private final String getIconDataUri() {
        return (String) this.iconBase64.getValue();
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo createModel() {
        return new AnalyticsLogger.PrintJob2.GmailContent(getSource(), this.htmlDocument.getOrientation().getLabel(), this.htmlDocument.getMargin().getLabel(), this.htmlDocument.getContentArea().getLabel(), String.valueOf(this.gmailData.getMessages().size()));
    }

    @Override
    public void print(MediaCapabilities.PaperSize paper, ResolutionOption.Resolution printout, PreviewSource.RenderCallback renderPagesConsumer) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(printout, "printout");
        Intrinsics.checkNotNullParameter(renderPagesConsumer, "renderPagesConsumer");
        this.htmlDocument.render(paper, printout, renderPagesConsumer);
    }

    @Override
    public String getName() {
        return this.name;
    }

    @Override
    public String getPrintMode() {
        return this.printMode;
    }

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
    public List getPages() {
        return this.pages;
    }
}
