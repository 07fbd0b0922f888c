/*
 * Prints a plain string as a single indented text block at size 14. There is no getOptions
 * override, so only the inherited page settings apply. getContentInfo reports those settings plus
 * the text's length, and the content type is "text".
 */
package print.layout;

import app.analytics.AnalyticsLogger;

import kotlin.jvm.internal.Intrinsics;

public final class TextSection extends PageLayout {
    private final String text;

    private final String contentKey;
    private final String defaultKey;

    public TextSection(String text, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(text, "text");
        Intrinsics.checkNotNullParameter(source, "source");
        this.text = text;
        this.contentKey = "text";
        this.defaultKey = "DEFAULT";
    }

    @Override
    protected void buildContent(ContentSink contentCanvas) {
        Intrinsics.checkNotNullParameter(contentCanvas, "contentCanvas");
        // With the mask 8, the fourth argument takes its declared default, so the 0 passed in that
        // position is not used.
        ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, this.text, 14, 0, 0, 8, null);
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        // length() counts UTF-16 chars, so a character stored as a surrogate pair adds 2 to the
        // reported size.
        return new AnalyticsLogger.PrintJob2.TextContent(getSource(), getFontSizeSetting().getValue(), getOrientationSetting().getValue(), getMarginSetting().getValue(), getColumnsSetting().getValue(), getContentAreaSetting().getValue(), String.valueOf(this.text.length()));
    }

    @Override
    public String getContentType() {
        return this.contentKey;
    }

    @Override
    public String getSettingsKey() {
        return this.defaultKey;
    }
}
