/*
 * Lays out a calendar for printing. buildContent takes the days of the supplied CalendarData in
 * the order set by the sort option and writes them into a ContentSink. Each day gets a date
 * heading, and each event under it gets its note with icon, its title, its location and its time
 * range. getOptions puts the sort option ahead of the inherited page settings, and buildContent
 * reads the chosen value back through sortOption.getValue(). getContentInfo reports the page
 * settings together with day and event counts, and getContentType and getSettingsKey return fixed
 * keys.
 */
package print.layout;

import android.app.Application;
import android.text.format.DateUtils;

import app.analytics.AnalyticsLogger;
import app.conversations.CalendarData;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class CalendarSection extends PageLayout {
    public static final Companion INSTANCE = new Companion(null);
    private final Application app;
    private final CalendarData calendarData;
    private final String defaultKey;
    private final String contentKey = "calendar";
    /**
     * The two choices are the exact strings that buildContent compares getValue() against, and the
     * last argument names the older-first choice as the preselected one.
     */
    private final BasePrintDocument.OptionSetting sortOption = new BasePrintDocument.OptionSetting("sort_calendar_by", new String[]{"calendar_date_older_first", "calendar_date_newer_first"}, "calendar_date_older_first");
    /**
     * Initialised inline, so it depends on super.getOptions() already being set up when the
     * superclass constructor returns.
     */
    private final List<BasePrintDocument.OptionSetting> sortOptions = CollectionsKt.plus(CollectionsKt.listOf(this.sortOption), super.getOptions());

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Each null argument fails at once in checkNotNullParameter, with an exception that names the
     * parameter, before any field is assigned.
     */
    public CalendarSection(Application app, CalendarData calendarData, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(calendarData, "calendarData");
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        this.calendarData = calendarData;
        this.defaultKey = "DEFAULT";
    }

    /**
     * Returns the one list built when the object was created, with the sort option first and the
     * inherited page settings after it.
     */
    @Override
    public List<BasePrintDocument.OptionSetting> getOptions() {
        return this.sortOptions;
    }

    @Override
    protected void buildContent(ContentSink contentCanvas) {
        Intrinsics.checkNotNullParameter(contentCanvas, "contentCanvas");
        // A value matching neither key leaves the days in getDays() order. sortedWith returns a
        // new, stable-sorted list, so the CalendarData list is never reordered, and days with
        // equal dates keep their input order.
        String strC = this.sortOption.getValue();
        Iterable days = this.calendarData.getDays();
        if (Intrinsics.areEqual(strC, "calendar_date_newer_first")) {
            // Example: days dated 100 and 200 come out as 200, then 100, because the comparator
            // swaps its arguments.
            days = CollectionsKt.sortedWith(days, new CalendarByDateNewerFirst());
        } else if (Intrinsics.areEqual(strC, "calendar_date_older_first")) {
            days = CollectionsKt.sortedWith(days, new CalendarByDateOlderFirst());
        }
        Iterator it = days.iterator();
        while (it.hasNext()) {
            CalendarData.Day day = (CalendarData.Day) it.next();
            // Every day heading, including the first, is preceded by a gap of 18.
            contentCanvas.addSpace(18);
            // Flag 20 is FORMAT_SHOW_DATE | FORMAT_SHOW_YEAR, so the heading shows the date with
            // its year and no time of day.
            String dateTime = DateUtils.formatDateTime(this.app, day.getDate(), 20);
            Intrinsics.checkNotNullExpressionValue(dateTime, "formatDateTime(...)");
            contentCanvas.addText(dateTime, 18, 1);
            Iterator<CalendarData.Event> it2 = day.getEvents().iterator();
            while (it2.hasNext()) {
                CalendarData.Event next = it2.next();
                contentCanvas.addSpace(8);
                CharSequence note = next.getNote();
                // The note line, with the event's icon passed alongside it, is written only when
                // the note is non-null and non-empty. An empty note adds neither text nor its
                // trailing gap of 1.
                if (note != null && note.length() > 0) {
                    contentCanvas.addTextBlock(next.getIcon(), 16, 16, next.getNote(), 16, 1);
                    contentCanvas.addSpace(1);
                }
                CharSequence title = next.getTitle();
                if (title != null && title.length() > 0) {
                    // With the mask 8, the fourth argument takes its declared default, so the 0
                    // passed in that position is not used. The same mask is used on every
                    // addIndentedText$default call below.
                    ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, next.getTitle(), 14, 0, 0, 8, null);
                    contentCanvas.addSpace(5);
                }
                CharSequence location = next.getLocation();
                if (location != null && location.length() > 0) {
                    ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, next.getLocation(), 11, 0, 0, 8, null);
                    contentCanvas.addSpace(3);
                }
                CalendarData.Event event = next;
                // When the start equals the end, flag 20 prints a date only. Otherwise flag 21
                // adds FORMAT_SHOW_TIME, so a start at 9:00 and an end at 10:00 on one day print
                // as a date with a 9:00–10:00 time range.
                String strFormatDateRange = DateUtils.formatDateRange(this.app, next.getStartTime(), event.getEndTime(), event.getStartTime() == event.getEndTime() ? 20 : 21);
                Intrinsics.checkNotNullExpressionValue(strFormatDateRange, "formatDateRange(...)");
                // The time range is written for every event, even one whose note, title and
                // location are all empty.
                ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, strFormatDateRange, 11, 2, 0, 8, null);
            }
        }
    }

    /**
     * Counts come from the unsorted getDays() list. Example: three days holding 2, 0 and 5 events
     * report days "3" and events "7".
     */
    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        String strL = getSource();
        String strC = getFontSizeSetting().getValue();
        String strC2 = getOrientationSetting().getValue();
        String strC3 = getMarginSetting().getValue();
        String strC4 = getColumnsSetting().getValue();
        String strC5 = getContentAreaSetting().getValue();
        List<CalendarData.Day> days = this.calendarData.getDays();
        String strValueOf = String.valueOf(days.size());
        Iterator<CalendarData.Day> it = days.iterator();
        int events = 0;
        while (it.hasNext()) {
            events += it.next().getEvents().size();
        }
        return new AnalyticsLogger.PrintJob2.CalendarContent(strL, strC, strC2, strC3, strC4, strC5, strValueOf, String.valueOf(events));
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
     * Compares the second day's date against the first, which reverses the natural order so that
     * later dates sort first.
     */
    public static final class CalendarByDateNewerFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((CalendarData.Day) obj2).getDate(), ((CalendarData.Day) obj).getDate());
        }
    }

    /**
     * Compares in natural order, so earlier dates sort first.
     */
    public static final class CalendarByDateOlderFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((CalendarData.Day) obj).getDate(), ((CalendarData.Day) obj2).getDate());
        }
    }
}
