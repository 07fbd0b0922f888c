package print.layout;

import R5.g_2;
import R5.s_2;

import S5.p_2;

import app.analytics.AnalyticsLogger.PrintEvent.ContentInfo;
import app.analytics.AnalyticsLogger.PrintEvent.EmailContent;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;

import app.conversations.MessageList;

import h6.n_2;

import options.MediaCapabilities.PaperSize;
import options.ResolutionOption.Resolution;

import rendering.PageRenderer.RenderCallback;

import java.io.ByteArrayOutputStream;
import java.util.List;

import com.hammermill.premium.R;

public final class EmailPrintDocument extends BasePrintDocument {
    private final Application app;
    private final MessageList emailData;
    private final g_2 iconBase64Lazy;
    private final HtmlPrintDocument htmlDocument;
    private final List pages;
    private final String type;
    private final String printerName;

    public EmailPrintDocument(Application app, MessageList emailData, String source) {
        super(source);
        n_2.f(app, "app");
        n_2.f(emailData, "emailData");
        n_2.f(source, "source");
        this.app = app;
        this.emailData = emailData;
        this.iconBase64Lazy = R5.h_2.a(() -> createIconBase64(this));
        StringBuilder html = new StringBuilder();
        html.append("<html>");
        html.append("<body>");
        for (MessageList.Message message : emailData.getMessages()) {
            html.append("<table width=\"100%\" cellpadding=\"0\" cellspacing=\"0\" border=\"0\">");
            html.append("<tr>");
            html.append("<td>");
            html.append(
                    TextUtils.htmlEncode(
                            app.getString(R.string.from_label) + " " + p_2.c0(message.getFrom(), null, null, null, 0, null, (addr) -> formatFromAddress(this, addr), 31,null)
                    )
            );
            html.append("</td>");
            html.append("<td align=\"right\">");
            html.append(formatDate(message.getDate()));
            html.append("</td>");
            html.append("</tr>");
            html.append("<tr>");
            html.append("<td colspan=\"2\">");
            html.append(
                    TextUtils.htmlEncode(
                            app.getString(R.string.to_label) + " " + p_2.c0(message.getTo(), null,null,null,0, null,(addr) -> formatToAddress(this, addr), 31,null)
                    )
            );
            html.append("</td>");
            html.append("</tr>");
            if (!message.getCc().isEmpty()) {
                html.append("<tr>");
                html.append("<td colspan=\"2\">");
                html.append(
                        TextUtils.htmlEncode(
                                app.getString(R.string.cc_label) + " " + p_2.c0(
                                        message.getCc(), null, null,null,0, null,(addr) -> formatCcAddress(this, addr), 31,null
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
                                app.getString(R.string.bcc_label) + " " + p_2.c0(
                                        message.getBcc(), null,null, null,0, null, (addr) -> formatBccAddress(this, addr), 31,null
                                )
                        )
                );
                html.append("</td>");
                html.append("</tr>");
            }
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
            if (!n_2.a(message, p_2.e0(emailData.getMessages()))) {
                html.append("<br/><hr><br/>");
            }
        }

        html.append("</body>")
            .append("</html>");

        s_2 unit = s_2.a;
        String stringHtml = html.toString();
        this.htmlDocument = new HtmlPrintDocument(app, stringHtml, null, source);
        this.pages = htmlDocument.getPages();
        this.type = "email";
        this.printerName = "DEFAULT";
    }

    private String formatDate(long date) {
        String formatted = DateUtils.formatDateTime(this.app, date, 21);
        n_2.e(formatted, "formatDateTime(...)");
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
        Drawable icon = k.a_2.b(emailPrintDocument.app, R.drawable.attachment_icon);
        if (icon != null) {
            Bitmap bitmap = H.b_2.c(icon, 16, 16, null, 4, null);
            if (bitmap != null) {
                d6.a_2.a_3 codec = d6.a_2.d;
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                byte[] bytes = stream.toByteArray();
                String encoded = d6.a_2.n(codec, bytes, 0, 0, 6, null);
                if (encoded != null) {
                    return encoded;
                }
            }
        }
        return "";
    }

    private String getIconBase64() {
        return (String)this.iconBase64Lazy.getValue();
    }

    private static CharSequence formatFromAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        n_2.f(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    private static CharSequence formatToAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        n_2.f(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    private static CharSequence formatCcAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        n_2.f(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    private static CharSequence formatBccAddress(EmailPrintDocument emailPrintDocument, MessageList.EmailAddress it) {
        n_2.f(it, "it");
        return emailPrintDocument.formatAddress(it);
    }

    @Override
    public ContentInfo createPrintDescriptor() {
        return new EmailContent(this.getSource(), this.htmlDocument.getOrientation().getAnalyticsValue(), this.htmlDocument.getMargin().getAnalyticsValue(), this.htmlDocument.getContentArea().getAnalyticsValue(), String.valueOf(this.emailData.getMessages().size()));
    }

    @Override
    public List getPages() {
        return this.pages;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getPrinterName() {
        return this.printerName;
    }

    @Override
    public void renderPages(PaperSize paper, Resolution printout, RenderCallback renderPagesConsumer) {
        n_2.f(paper, "paper");
        n_2.f(printout, "printout");
        n_2.f(renderPagesConsumer, "renderPagesConsumer");
        this.htmlDocument.render(paper, printout, renderPagesConsumer);
    }
}
