/*
 * Lays out a call log for printing. Each call from CallLogData, in the order set by the sort
 * option, becomes a caption line with a type icon and the caller's name or number. The number with
 * its label follows when a name exists, then the date and time, and then the duration for incoming
 * and outgoing calls. The three type icons are turned into bitmaps once in the constructor and
 * reused for every call. getOptions puts the sort option ahead of the inherited page settings, and
 * getContentInfo reports those settings plus the call count.
 */
package print.layout;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableKt;

import app.analytics.AnalyticsLogger;
import app.conversations.CallLogData;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.hammermill.premium.R;

public final class CallLogSection extends PageLayout {
    public static final Companion INSTANCE = new Companion(null);

    private final Application app;
    private final CallLogData callLogData;
    private final String contentKey;
    private final String defaultKey;
    /**
     * The three icon bitmaps may each be null if their drawable cannot be loaded. A null icon is
     * then passed on to addImageWithCaption.
     */
    private final Bitmap incomingIcon;
    private final Bitmap missedIcon;
    private final Bitmap outgoingIcon;
    private final BasePrintDocument.OptionSetting sortOption;
    private final List sortOptions;

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    public CallLogSection(Application app, CallLogData callLogData, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(callLogData, "callLogData");
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        this.callLogData = callLogData;
        this.contentKey = "call_log";
        // Unlike the calendar section, the preselected order here is newest first.
        this.sortOption = new BasePrintDocument.OptionSetting("sort_calls_by", new String[]{"date_newer_first", "date_older_first"}, "date_newer_first");
        this.defaultKey = "DEFAULT";
        // super.getOptions() is read once here, so the sort option stays first and the inherited
        // settings follow in the order they had at that time.
        this.sortOptions = CollectionsKt.plus(CollectionsKt.listOf(this.sortOption), super.getOptions());
        Drawable drawableB = AppCompatResources.getDrawable(app, R.drawable.call_incoming);
        Bitmap bitmap = null;
        // Each icon is rendered to a 32×32 bitmap once, although buildContent later passes a size
        // of 16×16 for it.
        this.incomingIcon = drawableB != null ? DrawableKt.toBitmap(drawableB, 32, 32, null) : null;
        Drawable drawableB2 = AppCompatResources.getDrawable(app, R.drawable.call_outgoing);
        this.outgoingIcon = drawableB2 != null ? DrawableKt.toBitmap(drawableB2, 32, 32, null) : null;
        Drawable drawableB3 = AppCompatResources.getDrawable(app, R.drawable.call_missed);
        if (drawableB3 != null) {
            bitmap = DrawableKt.toBitmap(drawableB3, 32, 32, null);
        }
        this.missedIcon = bitmap;
    }

    @Override
    public List getOptions() {
        return this.sortOptions;
    }

    @Override
    protected void buildContent(ContentSink contentCanvas) {
        Bitmap bitmap;
        Intrinsics.checkNotNullParameter(contentCanvas, "contentCanvas");
        String strC = this.sortOption.getValue();
        Iterable callsByDateNewestFirst = this.callLogData.getCalls();
        // A value matching neither key keeps the order returned by getCalls(). sortedWith copies
        // into a new list and is stable, so calls with equal dates keep their input order.
        if (Intrinsics.areEqual(strC, "date_newer_first")) {
            callsByDateNewestFirst = CollectionsKt.sortedWith(callsByDateNewestFirst, new CallsByDateNewestFirst());
        } else if (Intrinsics.areEqual(strC, "date_older_first")) {
            callsByDateNewestFirst = CollectionsKt.sortedWith(callsByDateNewestFirst, new CallsByDateOldestFirst());
        }
        Iterator it = callsByDateNewestFirst.iterator();
        while (it.hasNext()) {
            CallLogData.Call call = (CallLogData.Call) it.next();
            contentCanvas.addSpace(18);
            // INCOMING, OUTGOING and MISSED each pick their prepared icon, UNKNOWN prints with no
            // icon, and any other type value throws NoWhenBranchMatchedException.
            switch (call.getType()) {
                case INCOMING:
                    bitmap = this.incomingIcon;
                    break;
                case OUTGOING:
                    bitmap = this.outgoingIcon;
                    break;
                case MISSED:
                    bitmap = this.missedIcon;
                    break;
                case UNKNOWN:
                    bitmap = null;
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
            }
            String strName = call.getName();
            // An empty name falls back to the number for the caption, so an unnamed call still
            // gets a readable heading.
            if (strName.length() == 0) {
                strName = call.getNumber();
            }
            contentCanvas.addImageWithCaption(bitmap, 16, 16, strName, 18, 0);
            contentCanvas.addSpace(3);
            // The separate number line is added only when a name was shown in the caption, which
            // keeps the number from appearing twice. Together with the gap before it, named calls
            // get a gap of 6 here.
            if (call.getName().length() > 0) {
                contentCanvas.addSpace(3);
                // A non-empty label is appended in parentheses with no space. Example: number
                // "5550100" with label "Mobile" prints "5550100(Mobile)", and an empty label
                // prints just the number.
                ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, call.getNumber() + (call.getLabel().length() > 0 ? '(' + call.getLabel() + ')' : ""), 14, 0, 0, 8, null);
            }
            contentCanvas.addSpace(3);
            // Flag 21 is FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR | FORMAT_SHOW_TIME, so each call
            // shows date, year and time.
            String dateTime = DateUtils.formatDateTime(this.app, call.getDate(), 21);
            Intrinsics.checkNotNullExpressionValue(dateTime, "formatDateTime(...)");
            ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, dateTime, 11, 0, 0, 8, null);
            // Only incoming and outgoing calls get a duration line; missed and unknown calls end
            // after the date line.
            if (call.getType() == CallLogData.CallType.INCOMING || call.getType() == CallLogData.CallType.OUTGOING) {
                contentCanvas.addSpace(3);
                // formatElapsedTime takes seconds. Example: a duration of 75 prints "01:15".
                String strFormatElapsedTime = DateUtils.formatElapsedTime(call.getDuration());
                Intrinsics.checkNotNullExpressionValue(strFormatElapsedTime, "formatElapsedTime(...)");
                ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, strFormatElapsedTime, 11, 0, 0, 8, null);
            }
        }
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        // The reported call count is the size of the unsorted getCalls() list.
        return new AnalyticsLogger.PrintJob2.CallLogContent(getSource(), getFontSizeSetting().getValue(), getOrientationSetting().getValue(), getMarginSetting().getValue(), getColumnsSetting().getValue(), getContentAreaSetting().getValue(), String.valueOf(this.callLogData.getCalls().size()));
    }

    @Override
    public String getContentType() {
        return this.contentKey;
    }

    @Override
    public String getSettingsKey() {
        return this.defaultKey;
    }

    /**
     * Swaps its arguments, so later dates come first.
     */
    public static final class CallsByDateNewestFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((CallLogData.Call) obj2).getDate(), ((CallLogData.Call) obj).getDate());
        }
    }

    /**
     * Compares in natural order, so earlier dates come first.
     */
    public static final class CallsByDateOldestFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((CallLogData.Call) obj).getDate(), ((CallLogData.Call) obj2).getDate());
        }
    }
}
