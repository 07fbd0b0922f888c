/*
 * Builds a printer test page. It writes a header with an icon and a title, then optional rows of
 * color swatches, an optional extra-information list and a listing of the page's settings. Four
 * yes/no OptionSettings switch these blocks on or off. getOptions exposes those four toggles plus
 * the inherited orientation, margin and content-area settings, and buildContent reads the same
 * settings back when drawing. The extra-information block comes from textMap, which is empty until
 * setTextMap stores entries, so setTextMap must be called before content is built for that block
 * to appear.
 */
package print.layout;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableKt;

import app.analytics.AnalyticsLogger;
import app.util2.SettingTextKt;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.hammermill.premium.R;

public final class ColorsAndTextSection extends PageLayout {

    public static final Companion INSTANCE = new Companion(null);
    private final BasePrintDocument.OptionSetting cmyOption;
    private final String contentKey;
    private final String defaultKey;
    private final Bitmap icon;
    private final BasePrintDocument.OptionSetting rgbOption;
    private final List<BasePrintDocument.OptionSetting> sortOptions;
    private final Application app;
    private final BasePrintDocument.OptionSetting blackOption;
    private final BasePrintDocument.OptionSetting textOption;
    /**
     * Kept as a raw Map, but buildContent casts every key and value to String. setTextMap only
     * accepts a Map<String, String>, which keeps those casts valid.
     */
    private Map textMap;

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public ColorsAndTextSection(Application app, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        // Each toggle's preselected value is its "yes" choice, so every block is drawn until a
        // toggle is switched to "no".
        this.cmyOption = new BasePrintDocument.OptionSetting("draw_cmy_colors", new String[]{"cmy_yes", "cmy_no"}, "cmy_yes");
        this.rgbOption = new BasePrintDocument.OptionSetting("draw_rgb_colors", new String[]{"rgb_yes", "rgb_no"}, "rgb_yes");
        this.blackOption = new BasePrintDocument.OptionSetting("draw_black_color", new String[]{"black_yes", "black_no"}, "black_yes");
        this.textOption = new BasePrintDocument.OptionSetting("draw_text", new String[]{"text_yes", "text_no"}, "text_yes");
        // The content type reported for this page is "test", unlike the other sections, which name
        // their data.
        this.contentKey = "test";
        this.defaultKey = "DEFAULT";
        // Only orientation, margins and content area are taken from the base settings; font size
        // and columns are not offered here.
        this.sortOptions = CollectionsKt.listOf(this.cmyOption, this.rgbOption, this.blackOption, this.textOption, getOrientationSetting(), getMarginSetting(), getContentAreaSetting());
        // Starts empty, so the extra-information block is skipped unless setTextMap supplies
        // entries.
        this.textMap = MapsKt.emptyMap();
        Drawable drawableB = AppCompatResources.getDrawable(app, R.drawable.test_page_icon);
        // The icon is rendered once at 56×56 and passed to addImageWithCaption with a size of
        // 24×24. It is null if the drawable cannot be loaded.
        this.icon = drawableB != null ? DrawableKt.toBitmap(drawableB, 56, 56, null) : null;
    }

    @Override
    public List<BasePrintDocument.OptionSetting> getOptions() {
        return this.sortOptions;
    }

    @Override
    protected void buildContent(ContentSink contentCanvas) {
        Intrinsics.checkNotNullParameter(contentCanvas, "contentCanvas");
        Bitmap bitmap = this.icon;
        Application application = this.app;
        contentCanvas.addImageWithCaption(bitmap, 24, 24, application.getString(R.string.test_page_header), 16, 0);
        contentCanvas.addSpace(12);
        Application application2 = this.app;
        contentCanvas.addIndentedText(application2.getString(R.string.test_page_title), 18, 0, 0);
        // Only the exact value "cmy_yes" draws this block; any other value skips it, title
        // included.
        if (Intrinsics.areEqual(this.cmyOption.getValue(), "cmy_yes")) {
            contentCanvas.addSpace(8);
            contentCanvas.addIndentedText("CMY colors", 14, 0, 0);
            contentCanvas.addSpace(4);
            // Each addColorRects call passes a list of five colour ints, and the rows are
            // separated by gaps of 3.
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(855703551), Integer.valueOf(1711341567), Integer.valueOf(-1727987713), Integer.valueOf(-872349697), Integer.valueOf(-16711681)));
            contentCanvas.addSpace(3);
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(872349951), Integer.valueOf(1727987967), Integer.valueOf(-1711341313), Integer.valueOf(-855703297), Integer.valueOf(-65281)));
            contentCanvas.addSpace(3);
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(872414976), Integer.valueOf(1728052992), Integer.valueOf(-1711276288), Integer.valueOf(-855638272), Integer.valueOf(-256)));
        }
        if (Intrinsics.areEqual(this.rgbOption.getValue(), "rgb_yes")) {
            contentCanvas.addSpace(8);
            contentCanvas.addIndentedText("RGB colors", 14, 0, 0);
            contentCanvas.addSpace(4);
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(872349696), Integer.valueOf(1727987712), Integer.valueOf(-1711341568), Integer.valueOf(-855703552), Integer.valueOf(-65536)));
            contentCanvas.addSpace(3);
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(855703296), Integer.valueOf(1711341312), Integer.valueOf(-1727987968), Integer.valueOf(-872349952), Integer.valueOf(-16711936)));
            contentCanvas.addSpace(3);
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(855638271), Integer.valueOf(1711276287), Integer.valueOf(-1728052993), Integer.valueOf(-872414977), Integer.valueOf(-16776961)));
        }
        if (Intrinsics.areEqual(this.blackOption.getValue(), "black_yes")) {
            contentCanvas.addSpace(8);
            contentCanvas.addIndentedText("Black color", 14, 0, 0);
            contentCanvas.addSpace(4);
            // Black gets a single row of five values, where the CMY and RGB blocks each get three
            // rows.
            contentCanvas.addColorRects(CollectionsKt.listOf(Integer.valueOf(855638016), Integer.valueOf(1711276032), Integer.valueOf(-1728053248), Integer.valueOf(-872415232), Integer.valueOf(-16777216)));
        }
        // This one toggle controls both the extra-information list and the settings listing, so
        // "text_no" removes both.
        if (Intrinsics.areEqual(this.textOption.getValue(), "text_yes")) {
            // An empty map skips the whole extra-information block, including its title.
            if (!this.textMap.isEmpty()) {
                contentCanvas.addSpace(8);
                contentCanvas.addIndentedText(this.app.getString(R.string.extra_info_title), 14, 0, 0);
                // Entries print in the iteration order of whatever map was passed to setTextMap.
                // Each key is written at size 12 with its value below at size 10.
                for (Map.Entry entry : (Set<Map.Entry>) this.textMap.entrySet()) {
                    String str = (String) entry.getKey();
                    String str2 = (String) entry.getValue();
                    contentCanvas.addSpace(4);
                    contentCanvas.addIndentedText(str, 12, 0, 0);
                    contentCanvas.addIndentedText(str2, 10, 0, 0);
                }
            }
            contentCanvas.addSpace(8);
            Application application4 = this.app;
            contentCanvas.addIndentedText(application4.getString(R.string.settings_title), 14, 0, 0);
            // Lists every entry from getOptions(), so options added to sortOptions also show up
            // on the page.
            for (BasePrintDocument.OptionSetting option : getOptions()) {
                contentCanvas.addSpace(4);
                // Each setting prints its label and then, in smaller text, the label that
                // getDefaultLabel gives for it.
                String strSettingLabel = SettingTextKt.getSettingLabel(option, this.app);
                contentCanvas.addIndentedText(strSettingLabel, 12, 0, 0);
                contentCanvas.addIndentedText(SettingTextKt.getDefaultLabel(option, this.app), 10, 0, 0);
            }
        }
    }

    /**
     * Stores the given map itself rather than a copy, so later changes the caller makes to that
     * map show up the next time content is built.
     */
    public final void setTextMap(Map<String, String> map) {
        Intrinsics.checkNotNullParameter(map, "<set-?>");
        this.textMap = map;
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        // Reports the four toggles and the three layout settings in this order. Font size and
        // columns are not included, which matches the settings listed by getOptions.
        return new AnalyticsLogger.PrintJob2.TestContent(getSource(), this.cmyOption.getValue(), this.rgbOption.getValue(), this.blackOption.getValue(), this.textOption.getValue(), getOrientationSetting().getValue(), getMarginSetting().getValue(), getContentAreaSetting().getValue());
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
