/*
 * Collects app events and error reports and forwards them to Firebase Analytics and Firebase
 * Crashlytics through static methods on one holder class. Callers build immutable value objects: a
 * driver description, a print job with its options, content and printer, or purchase items. The
 * matching log method then flattens them into Bundles of string parameters and sends one or more
 * named events. Print content uses a polymorphic toBundle chain, so each content subclass adds its
 * own keys on top of those its parent writes. No mutable state is kept between calls, so the
 * methods can be called in any order.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds only static logging methods and nested value types, so it never needs an instance to do
 * its work.
 */
public final class AnalyticsLogger {
    /**
     * Single shared instance; the class has no instance fields or instance methods, so it carries
     * no state.
     */
    public static final AnalyticsLogger INSTANCE = new AnalyticsLogger();

    /**
     * Private so that no other instance can be created besides INSTANCE.
     */
    private AnalyticsLogger() {
    }

    /**
     * Immutable description of a printer driver lookup, read only by logDriverFind.
     */
    public static final class DriverInfo {
        private final String command;
        private final String language;
        private final String modelRevision;
        private final String modelVariant;
        private final String model;
        private final String vendor;

        /**
         * Parameter order is model, vendor, variant, revision, language, command, which differs
         * from the field order above, so positional callers must follow this signature.
         */
        public DriverInfo(String model, String vendor, String modelVariant, String modelRevision, String language, String command) {
            this.model = model;
            this.vendor = vendor;
            this.modelVariant = modelVariant;
            this.modelRevision = modelRevision;
            this.language = language;
            this.command = command;
        }

        public final String getCommand() {
            return this.command;
        }

        public final String getLanguage() {
            return this.language;
        }

        public final String getModel() {
            return this.model;
        }

        public final String getVendor() {
            return this.vendor;
        }

        public final String getModelVariant() {
            return this.modelVariant;
        }

        public final String getModelRevision() {
            return this.modelRevision;
        }
    }

    /**
     * Immutable snapshot of one print job, read only by logPrint, which splits it into several
     * events.
     */
    public static final class PrintJob2 {
        private final String source;
        private final PrintOptions options;
        private final ContentInfo content;
        /**
         * Page count of the content as prepared; logPrint sends it as "count" in the content
         * events.
         */
        private final String contentPagesCount;
        private final PrinterInfo2 printer;
        private final String result;
        /**
         * Page count reported for the outcome; logPrint sends it as "count" in the print, result
         * and printer events, separately from contentPagesCount.
         */
        private final String resultPagesCount;

        /**
         * Each argument is stored as given, with no check for null, so any null reaches the
         * Bundles as a null string value.
         */
        public PrintJob2(String source, PrintOptions options, ContentInfo content, String contentPagesCount, PrinterInfo2 printer, String result, String resultPagesCount) {
            this.source = source;
            this.options = options;
            this.content = content;
            this.contentPagesCount = contentPagesCount;
            this.printer = printer;
            this.result = result;
            this.resultPagesCount = resultPagesCount;
        }

        public final String getSource() {
            return this.source;
        }

        public final PrintOptions getOptions() {
            return this.options;
        }

        public final ContentInfo getContent() {
            return this.content;
        }

        public final String getContentPagesCount() {
            return this.contentPagesCount;
        }

        public final PrinterInfo2 getPrinter() {
            return this.printer;
        }

        public final String getResult() {
            return this.result;
        }

        public final String getResultPagesCount() {
            return this.resultPagesCount;
        }

        /**
         * Printer settings used for the job, all kept as strings so that they go straight into the
         * "print_printer" event Bundle.
         */
        public static final class PrinterInfo2 {
            private final String colorMode;

            /**
             * Takes twelve strings in the order type, model, vendor, driver, driverPack,
             * transport, paper, printout, duplex, tray, paperType, colorMode; swapping two of them
             * still compiles but mislabels the logged values.
             */
            public PrinterInfo2(String type, String model, String vendor, String driver, String driverPack, String transport, String paper, String printout, String duplex, String tray, String paperType, String colorMode) {
                this.type = type;
                this.model = model;
                this.vendor = vendor;
                this.driver = driver;
                this.driverPack = driverPack;
                this.transport = transport;
                this.paper = paper;
                this.printout = printout;
                this.duplex = duplex;
                this.tray = tray;
                this.paperType = paperType;
                this.colorMode = colorMode;
            }

            public final String getDriverPack() {
                return this.driverPack;
            }

            public final String getDuplex() {
                return this.duplex;
            }

            public final String getPaperType() {
                return this.paperType;
            }

            public final String getColorMode() {
                return this.colorMode;
            }

            public final String getTransport() {
                return this.transport;
            }

            public final String getPaper() {
                return this.paper;
            }

            public final String getPrintout() {
                return this.printout;
            }

            public final String getTray() {
                return this.tray;
            }

            public final String getType() {
                return this.type;
            }

            public final String getModel() {
                return this.model;
            }

            public final String getVendor() {
                return this.vendor;
            }

            public final String getDriver() {
                return this.driver;
            }

            /**
             * Field declarations sit after the getters, but they are ordinary final fields set
             * once by the constructor.
             */
            private final String type;
            private final String model;
            private final String vendor;
            private final String driver;
            private final String driverPack;
            private final String transport;
            private final String paper;
            private final String printout;
            private final String duplex;
            private final String tray;
            private final String paperType;
        }

        /**
         * Copy and page-range choices of the job; logPrint puts each one under its own key in the
         * "print" event.
         */
        public static final class PrintOptions {
            /**
             * Every option, including counts, is a string, so numbers arrive already formatted by
             * the caller.
             */
            public PrintOptions(String copiesCount, String copiesCollate, String pagesRangeSource, String pagesRangeOddEven, String pagesRangeLessAll, String pagesOrderReverse, String sheetPagesCount) {
                this.copiesCount = copiesCount;
                this.copiesCollate = copiesCollate;
                this.pagesRangeSource = pagesRangeSource;
                this.pagesRangeOddEven = pagesRangeOddEven;
                this.pagesRangeLessAll = pagesRangeLessAll;
                this.pagesOrderReverse = pagesOrderReverse;
                this.sheetPagesCount = sheetPagesCount;
            }

            public final String getCopiesCount() {
                return this.copiesCount;
            }

            public final String getCopiesCollate() {
                return this.copiesCollate;
            }

            public final String getPagesRangeSource() {
                return this.pagesRangeSource;
            }

            public final String getPagesRangeOddEven() {
                return this.pagesRangeOddEven;
            }

            public final String getPagesRangeLessAll() {
                return this.pagesRangeLessAll;
            }

            public final String getPagesOrderReverse() {
                return this.pagesOrderReverse;
            }

            public final String getSheetPagesCount() {
                return this.sheetPagesCount;
            }

            private final String copiesCount;
            private final String copiesCollate;
            private final String pagesRangeSource;
            private final String pagesRangeOddEven;
            private final String pagesRangeLessAll;
            private final String pagesOrderReverse;
            private final String sheetPagesCount;
        }

        /**
         * Base of all print content kinds; the subclass fixes the type, and the type becomes part
         * of the event name "print_content_<type>".
         */
        public static abstract class ContentInfo {
            private final String source;
            private final String type;

            /**
             * Argument order is type first, then source, while the LayoutContent constructor takes
             * type and then source as well.
             */
            public ContentInfo(String type, String source) {
                this.type = type;
                this.source = source;
            }

            public final String getType() {
                return this.type;
            }

            public final String getSource() {
                return this.source;
            }

            /**
             * Returns a fresh Bundle that holds only "source" and the given page count under
             * "count"; overrides call this first and then add their own keys. The type is not put
             * into the Bundle because logPrint encodes it in the event name.
             */
            public Bundle toBundle(String pagesCount) {
                Bundle bundle = new Bundle();
                bundle.putString("source", this.source);
                bundle.putString("count", pagesCount);
                return bundle;
            }
        }

        /**
         * Text content; it adds the text length on top of the layout keys that LayoutContent
         * writes.
         */
        public static final class TextContent extends LayoutContent {
            private final String textLength;

            public TextContent(String source, String fontSize, String orientation, String margins, String columns, String contentArea, String textLength) {
                // Fixes the type to "text", so logPrint sends "print_content_text" and
                // "print_content_text_result".
                super("text", source, fontSize, orientation, margins, columns, contentArea);
                this.textLength = textLength;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                // The chain runs ContentInfo, then LayoutContent, then this class, so the Bundle
                // already holds source, count, font_size, orientation, margins, columns and
                // content_area.
                Bundle bundleSuper = super.toBundle(pagesCount);
                // The text length is reported under the generic key "count_1".
                bundleSuper.putString("count_1", this.textLength);
                return bundleSuper;
            }
        }

        /**
         * Message-thread content laid out like text, with two extra counts.
         */
        public static final class MessagesContent extends LayoutContent {
            private final String conversationsCount;
            private final String messagesCount;

            public MessagesContent(String source, String fontSize, String orientation, String margins, String columns, String contentArea, String conversationsCount, String messagesCount) {
                super("messages", source, fontSize, orientation, margins, columns, contentArea);
                this.conversationsCount = conversationsCount;
                this.messagesCount = messagesCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                // Conversations go to "count_1" and messages to "count_2", following the
                // numbered-count scheme the other content kinds share.
                bundleSuper.putString("count_1", this.conversationsCount);
                bundleSuper.putString("count_2", this.messagesCount);
                return bundleSuper;
            }
        }

        /**
         * Extends ContentInfo directly rather than LayoutContent, so its Bundle has no font_size
         * or columns keys.
         */
        public static final class ImagesContent extends ContentInfo {
            private final String itemsPerPage;
            private final String contentSize;
            private final String orientation;
            private final String margins;
            private final String scaleType;
            private final String horizontalAlign;
            private final String verticalAlign;
            private final String color;
            private final String contentArea;
            private final String imagesCount;

            public ImagesContent(String source, String itemsPerPage, String contentSize, String orientation, String margins, String scaleType, String horizontalAlign, String verticalAlign, String color, String contentArea, String imagesCount) {
                // Fixes the type to "images", giving events "print_content_images" and
                // "print_content_images_result".
                super("images", source);
                this.itemsPerPage = itemsPerPage;
                this.contentSize = contentSize;
                this.orientation = orientation;
                this.margins = margins;
                this.scaleType = scaleType;
                this.horizontalAlign = horizontalAlign;
                this.verticalAlign = verticalAlign;
                this.color = color;
                this.contentArea = contentArea;
                this.imagesCount = imagesCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                // Starts from the base Bundle of source and count, then writes ten image-specific
                // keys.
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("items_per_page", this.itemsPerPage);
                bundleSuper.putString("content_size", this.contentSize);
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("margins", this.margins);
                bundleSuper.putString("scale_type", this.scaleType);
                bundleSuper.putString("align_horizontal", this.horizontalAlign);
                bundleSuper.putString("align_vertical", this.verticalAlign);
                // The color field is stored under "color_mode", the same key name that the printer
                // event uses for the printer's color mode.
                bundleSuper.putString("color_mode", this.color);
                bundleSuper.putString("content_area", this.contentArea);
                // The number of images goes to "count_1".
                bundleSuper.putString("count_1", this.imagesCount);
                return bundleSuper;
            }
        }

        /**
         * Test page content; the four parts that say what the page shows are merged into one key.
         */
        public static final class TestContent extends ContentInfo {
            private final String cmyColors;
            private final String rgbColors;
            private final String blackColor;
            private final String text;
            private final String orientation;
            private final String margins;
            private final String contentArea;

            /**
             * The four content flags are cmyColors, rgbColors, blackColor and text, in that order,
             * and that order also sets their order in "show_as".
             */
            public TestContent(String source, String cmyColors, String rgbColors, String blackColor, String text, String orientation, String margins, String contentArea) {
                super("test", source);
                this.cmyColors = cmyColors;
                this.rgbColors = rgbColors;
                this.blackColor = blackColor;
                this.text = text;
                this.orientation = orientation;
                this.margins = margins;
                this.contentArea = contentArea;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                // The test page parts are reported together, joined with "_"
                bundleSuper.putString("show_as", TextUtils.join("_", new String[]{this.cmyColors, this.rgbColors, this.blackColor, this.text}));
                // Layout keys are written one by one here because this class does not extend
                // LayoutContent.
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("margins", this.margins);
                bundleSuper.putString("content_area", this.contentArea);
                return bundleSuper;
            }
        }

        /**
         * Content handed over by the system print service; only orientation is reported besides
         * source and count.
         */
        public static final class PrintServiceContent extends ContentInfo {
            private final String orientation;

            public PrintServiceContent(String orientation) {
                // Type and source are both fixed to "print_service", so the only caller input is
                // the orientation.
                super("print_service", "print_service");
                this.orientation = orientation;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("orientation", this.orientation);
                return bundleSuper;
            }
        }

        /**
         * HTML content with page layout settings and no item counts.
         */
        public static final class HtmlContent extends ContentInfo {
            private final String orientation;
            private final String margins;
            private final String contentArea;

            public HtmlContent(String source, String orientation, String margins, String contentArea) {
                super("html", source);
                this.orientation = orientation;
                this.margins = margins;
                this.contentArea = contentArea;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                // The Bundle ends with source, count, orientation, margins and content_area.
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("margins", this.margins);
                bundleSuper.putString("content_area", this.contentArea);
                return bundleSuper;
            }
        }

        /**
         * Message content of type "gmail"; its keys are the same as those of EmailContent, and
         * only the type in the event name tells them apart.
         */
        public static final class GmailContent extends ContentInfo {
            private final String orientation;
            private final String margins;
            private final String contentArea;
            private final String messagesCount;

            public GmailContent(String source, String orientation, String margins, String contentArea, String messagesCount) {
                super("gmail", source);
                this.orientation = orientation;
                this.margins = margins;
                this.contentArea = contentArea;
                this.messagesCount = messagesCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("margins", this.margins);
                bundleSuper.putString("content_area", this.contentArea);
                // The message count goes to "count_1", as it does in EmailContent.
                bundleSuper.putString("count_1", this.messagesCount);
                return bundleSuper;
            }
        }

        /**
         * Same shape as GmailContent but with type "email", so its events are named
         * "print_content_email" and "print_content_email_result".
         */
        public static final class EmailContent extends ContentInfo {
            private final String orientation;
            private final String margins;
            private final String contentArea;
            private final String messagesCount;

            public EmailContent(String source, String orientation, String margins, String contentArea, String messagesCount) {
                super("email", source);
                this.orientation = orientation;
                this.margins = margins;
                this.contentArea = contentArea;
                this.messagesCount = messagesCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("margins", this.margins);
                bundleSuper.putString("content_area", this.contentArea);
                bundleSuper.putString("count_1", this.messagesCount);
                return bundleSuper;
            }
        }

        /**
         * Document content; it reports its own document type besides the content type.
         */
        public static final class DocumentContent extends ContentInfo {
            private final String contentSize;
            private final String orientation;
            private final String contentArea;
            private final String documentType;

            public DocumentContent(String source, String contentSize, String orientation, String contentArea, String documentType) {
                super("document", source);
                this.contentSize = contentSize;
                this.orientation = orientation;
                this.contentArea = contentArea;
                this.documentType = documentType;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("content_size", this.contentSize);
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("content_area", this.contentArea);
                // The "type" key here holds documentType, not the content type "document", which
                // appears only in the event name.
                bundleSuper.putString("type", this.documentType);
                return bundleSuper;
            }
        }

        /**
         * Calendar content on top of the layout keys; it writes count_2 and count_3 but no
         * count_1.
         */
        public static final class CalendarContent extends LayoutContent {
            private final String eventfulDaysCount;
            private final String eventsPerDayCount;

            public CalendarContent(String source, String fontSize, String orientation, String margins, String columns, String contentArea, String eventfulDaysCount, String eventsPerDayCount) {
                super("calendar", source, fontSize, orientation, margins, columns, contentArea);
                this.eventfulDaysCount = eventfulDaysCount;
                this.eventsPerDayCount = eventsPerDayCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                // Days that have events go to "count_2" and events per day to "count_3".
                bundleSuper.putString("count_2", this.eventfulDaysCount);
                bundleSuper.putString("count_3", this.eventsPerDayCount);
                return bundleSuper;
            }
        }

        /**
         * Call log content on top of the layout keys.
         */
        public static final class CallLogContent extends LayoutContent {
            private final String itemsCount;

            public CallLogContent(String source, String fontSize, String orientation, String margins, String columns, String contentArea, String itemsCount) {
                super("call_log", source, fontSize, orientation, margins, columns, contentArea);
                this.itemsCount = itemsCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                // The item count is stored under "count_2", not "count_1", so "count_1" is absent
                // for this type.
                bundleSuper.putString("count_2", this.itemsCount);
                return bundleSuper;
            }
        }

        /**
         * Contacts content; it adds display and sort choices and three counts to the layout keys.
         */
        public static final class ContactsContent extends LayoutContent {
            private final String showAs;
            private final String sortBy;
            private final String contactsCount;
            private final String sectionsCount;
            private final String fieldsCount;

            public ContactsContent(String source, String fontSize, String orientation, String margins, String columns, String contentArea, String showAs, String sortBy, String contactsCount, String sectionsCount, String fieldsCount) {
                super("contacts", source, fontSize, orientation, margins, columns, contentArea);
                this.showAs = showAs;
                this.sortBy = sortBy;
                this.contactsCount = contactsCount;
                this.sectionsCount = sectionsCount;
                this.fieldsCount = fieldsCount;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                Bundle bundleSuper = super.toBundle(pagesCount);
                // "show_as" here is a single caller value, while TestContent builds the same key
                // by joining four parts.
                bundleSuper.putString("show_as", this.showAs);
                bundleSuper.putString("sort_by", this.sortBy);
                // Contacts, sections and fields fill "count_1" to "count_3" in that order.
                bundleSuper.putString("count_1", this.contactsCount);
                bundleSuper.putString("count_2", this.sectionsCount);
                bundleSuper.putString("count_3", this.fieldsCount);
                return bundleSuper;
            }
        }

        /**
         * Shared base for content that is laid out as flowing pages (text, messages, calendar,
         * call log, contacts); it adds five layout keys to the base Bundle.
         */
        public static abstract class LayoutContent extends ContentInfo {
            private final String fontSize;
            private final String orientation;
            private final String margins;
            private final String columns;
            private final String contentArea;

            /**
             * Subclasses pass their fixed type string here; the five layout values are stored
             * unchanged.
             */
            public LayoutContent(String type, String source, String fontSize, String orientation, String margins, String columns, String contentArea) {
                super(type, source);
                this.fontSize = fontSize;
                this.orientation = orientation;
                this.margins = margins;
                this.columns = columns;
                this.contentArea = contentArea;
            }

            @Override
            public Bundle toBundle(String pagesCount) {
                // Runs the ContentInfo step first, so subclass overrides that call super receive
                // source, count and the layout keys together.
                Bundle bundleSuper = super.toBundle(pagesCount);
                bundleSuper.putString("font_size", this.fontSize);
                bundleSuper.putString("orientation", this.orientation);
                bundleSuper.putString("margins", this.margins);
                bundleSuper.putString("columns", this.columns);
                bundleSuper.putString("content_area", this.contentArea);
                return bundleSuper;
            }
        }
    }

    /**
     * Immutable purchase offer used by the three purchase-related log methods.
     */
    public static final class PurchaseItem {
        private final String currency;
        private final String productId;
        private final String productName;
        /**
         * Kept as a double so it can be put with putDouble into the "value" and "price"
         * parameters.
         */
        private final double price;
        private final String store;

        public PurchaseItem(String store, String productId, String productName, double price, String currency) {
            this.store = store;
            this.productId = productId;
            this.productName = productName;
            this.price = price;
            this.currency = currency;
        }

        public final String getStore() {
            return this.store;
        }

        public final String getProductId() {
            return this.productId;
        }

        public final String getProductName() {
            return this.productName;
        }

        public final double getPrice() {
            return this.price;
        }

        public final String getCurrency() {
            return this.currency;
        }
    }

    /**
     * Sends two events for one driver lookup: a general "driver_find" and a per-result
     * "driver_find_<result>".
     */
    public static final void logDriverFind(Context context, String result, String type, DriverInfo info) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("type", type);
        bundle.putString("model", info.getModel());
        // Vendor, variant and revision go to "model_1", "model_2" and "model_3" next to "model".
        bundle.putString("model_1", info.getVendor());
        bundle.putString("model_2", info.getModelVariant());
        bundle.putString("model_3", info.getModelRevision());
        instance.logEvent("driver_find", bundle);

        // Example: result "found" gives the event name "driver_find_found", so each result value
        // gets its own event name.
        FirebaseAnalytics resultInstance = FirebaseAnalytics.getInstance(context);
        String resultEvent = "driver_find_" + result;
        Bundle resultBundle = new Bundle();
        // The per-result event leaves out "result", because it is already in the name.
        resultBundle.putString("type", type);
        resultBundle.putString("model", info.getModel());
        resultBundle.putString("model_1", info.getVendor());
        resultBundle.putString("model_2", info.getModelVariant());
        resultBundle.putString("model_3", info.getModelRevision());
        // Language and command are sent only in the per-result event, not in "driver_find".
        resultBundle.putString("language", info.getLanguage());
        resultBundle.putString("command", info.getCommand());
        resultInstance.logEvent(resultEvent, resultBundle);
    }

    /**
     * Handles a caught exception that should be reported without crashing.
     */
    public static final void recordException(Throwable throwable) {

        // Also writes the trace to standard error, so it shows in the device log as well as in
        // Crashlytics.
        throwable.printStackTrace();

        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Turns collection on or off for both services with one flag, so the two never get different
     * settings from this method.
     */
    public static final void setCollectionEnabled(Context context, boolean enabled) {

        FirebaseAnalytics.getInstance(context).setAnalyticsCollectionEnabled(enabled);

        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enabled);
    }

    /**
     * Adds a text line to the Crashlytics log kept with later crash and exception reports.
     */
    public static final void logMessage(String message) {

        FirebaseCrashlytics.getInstance().log(message);
    }

    /**
     * Copies each map entry both as an Analytics user property and as a Crashlytics custom key
     * under the same key name.
     */
    public static final void setUserProperties(Context context, Map<String, String> map) {

        for (Map.Entry<String, String> entry : map.entrySet()) {
            String key = entry.getKey();

            String value = entry.getValue();

            // A new Analytics instance lookup is done for each entry; the key and value are passed
            // through unchanged.
            FirebaseAnalytics.getInstance(context).setUserProperty(key, value);

            FirebaseCrashlytics.getInstance().setCustomKey(key, value);
        }

        // The device id, when present, also serves as the user id
        String deviceId = map.get("device_id");
        if (deviceId != null) {

            FirebaseAnalytics.getInstance(context).setUserId(deviceId);

            FirebaseCrashlytics.getInstance().setUserId(deviceId);
        }
    }

    /**
     * Records the addition of a printer, with its type as the only parameter.
     */
    public static final void logPrinterAdd(Context context, String type) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);

        Bundle bundle = new Bundle();
        bundle.putString("type", type);
        instance.logEvent("printer_add", bundle);
    }

    /**
     * Records the outcome of a licensing call under "result".
     */
    public static final void logLicensingCall(Context context, String result) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        instance.logEvent("licensing_call", bundle);
    }

    /**
     * Records the outcome of resolving an IPP printer under "result".
     */
    public static final void logResolveIpp(Context context, String result) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        instance.logEvent("resolve_ipp", bundle);
    }

    /**
     * Records the outcome of opening a Bluetooth socket under "result".
     */
    public static final void logBluetoothSocket(Context context, String result) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        instance.logEvent("bluetooth_socket", bundle);
    }

    // Logs one print job as separate events for the options, the content and the printer
    public static final void logPrint(Context context, PrintJob2 printJob) {

        // The first event, "print", carries the job source, all seven options, the result and the
        // result page count.
        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("source", printJob.getSource());
        bundle.putString("copies_count", printJob.getOptions().getCopiesCount());
        bundle.putString("copies_collate", printJob.getOptions().getCopiesCollate());
        bundle.putString("pages_range_source", printJob.getOptions().getPagesRangeSource());
        bundle.putString("pages_range_odd_even", printJob.getOptions().getPagesRangeOddEven());
        bundle.putString("pages_range_less_all", printJob.getOptions().getPagesRangeLessAll());
        bundle.putString("pages_order_reverse", printJob.getOptions().getPagesOrderReverse());
        // The sheet pages count is sent under the key "pages_per_sheet".
        bundle.putString("pages_per_sheet", printJob.getOptions().getSheetPagesCount());
        bundle.putString("result", printJob.getResult());
        bundle.putString("count", printJob.getResultPagesCount());
        instance.logEvent("print", bundle);

        // "print_content" is the type-independent summary: content type, content source and the
        // content page count.
        FirebaseAnalytics contentInstance = FirebaseAnalytics.getInstance(context);
        Bundle contentBundle = new Bundle();
        contentBundle.putString("type", printJob.getContent().getType());
        contentBundle.putString("source", printJob.getContent().getSource());
        contentBundle.putString("count", printJob.getContentPagesCount());
        contentInstance.logEvent("print_content", contentBundle);

        // Uses the content's own toBundle, so the keys depend on the runtime subclass; for
        // TextContent the event is "print_content_text" with the layout keys and "count_1".
        FirebaseAnalytics.getInstance(context).logEvent("print_content_" + printJob.getContent().getType(), printJob.getContent().toBundle(printJob.getContentPagesCount()));

        FirebaseAnalytics contentResultInstance = FirebaseAnalytics.getInstance(context);
        // Example: content type "images" gives "print_content_images_result", carrying only the
        // result and the result page count.
        String contentResultEvent = "print_content_" + printJob.getContent().getType() + "_result";
        Bundle contentResultBundle = new Bundle();
        contentResultBundle.putString("result", printJob.getResult());
        contentResultBundle.putString("count", printJob.getResultPagesCount());
        contentResultInstance.logEvent(contentResultEvent, contentResultBundle);

        // The last event, "print_printer", carries all twelve printer settings together with the
        // job result and the result page count.
        FirebaseAnalytics printerInstance = FirebaseAnalytics.getInstance(context);
        Bundle printerBundle = new Bundle();
        printerBundle.putString("type", printJob.getPrinter().getType());
        printerBundle.putString("model", printJob.getPrinter().getModel());
        // The vendor is stored as "model_1", the same key that logDriverFind and logScanOpenDevice
        // use for the vendor.
        printerBundle.putString("model_1", printJob.getPrinter().getVendor());
        printerBundle.putString("driver", printJob.getPrinter().getDriver());
        printerBundle.putString("driver_pack", printJob.getPrinter().getDriverPack());
        printerBundle.putString("transport", printJob.getPrinter().getTransport());
        printerBundle.putString("paper", printJob.getPrinter().getPaper());
        printerBundle.putString("printout", printJob.getPrinter().getPrintout());
        printerBundle.putString("duplex", printJob.getPrinter().getDuplex());
        printerBundle.putString("tray", printJob.getPrinter().getTray());
        printerBundle.putString("paper_type", printJob.getPrinter().getPaperType());
        printerBundle.putString("color_mode", printJob.getPrinter().getColorMode());
        printerBundle.putString("result", printJob.getResult());
        printerBundle.putString("count", printJob.getResultPagesCount());
        printerInstance.logEvent("print_printer", printerBundle);
    }

    /**
     * Sends a "purchase" event whose total "value" is the single item's price, plus a one-element
     * "items" array.
     */
    public static final void logPurchase(Context context, String source, PurchaseItem item) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putString("affiliation", item.getStore());
        // The event total equals the item price because exactly one item is bought per call.
        bundle.putDouble("value", item.getPrice());
        bundle.putString("currency", item.getCurrency());
        Bundle itemBundle = new Bundle();
        itemBundle.putString("source", source);
        itemBundle.putString("affiliation", item.getStore());
        itemBundle.putString("item_name", item.getProductName());
        itemBundle.putString("item_id", item.getProductId());
        itemBundle.putDouble("price", item.getPrice());
        itemBundle.putString("currency", item.getCurrency());
        // The item Bundle repeats source and store, so each item can be read alone.
        bundle.putParcelableArray("items", new Bundle[]{itemBundle});
        instance.logEvent("purchase", bundle);
    }

    /**
     * Sends "select_item" for one chosen offer; the list id and list name are fixed strings shared
     * with logViewItemList.
     */
    public static final void logSelectItem(Context context, String source, PurchaseItem item) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        bundle.putString("affiliation", item.getStore());
        // These constant list values match those in logViewItemList, so the selected item and the
        // shown list refer to the same list.
        bundle.putString("item_list_id", "billing_variants");
        bundle.putString("item_list_name", "billing variants");
        Bundle itemBundle = new Bundle();
        itemBundle.putString("source", source);
        itemBundle.putString("affiliation", item.getStore());
        itemBundle.putString("item_name", item.getProductName());
        itemBundle.putString("item_id", item.getProductId());
        itemBundle.putDouble("price", item.getPrice());
        itemBundle.putString("currency", item.getCurrency());
        bundle.putParcelableArray("items", new Bundle[]{itemBundle});
        instance.logEvent("select_item", bundle);
    }

    /**
     * Sends "view_item_list" with one item Bundle per offer, in list order.
     */
    public static final void logViewItemList(Context context, String source, List<PurchaseItem> items) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("source", source);
        // The event-level store is taken from the first item only, so the list must not be empty;
        // get(0) throws IndexOutOfBoundsException on an empty list.
        bundle.putString("affiliation", items.get(0).getStore());
        bundle.putString("item_list_id", "billing_variants");
        bundle.putString("item_list_name", "billing variants");
        // Sized to the number of items because exactly one Bundle is added per item.
        List<Bundle> itemBundles = new ArrayList<>(items.size());
        int index = 0;
        for (PurchaseItem item : items) {
            Bundle itemBundle = new Bundle();
            // The index starts at 0 and follows iteration order; for three items the indexes are
            // 0, 1 and 2.
            itemBundle.putInt("index", index);
            itemBundle.putString("source", source);
            itemBundle.putString("affiliation", item.getStore());
            itemBundle.putString("item_name", item.getProductName());
            itemBundle.putString("item_id", item.getProductId());
            itemBundle.putDouble("price", item.getPrice());
            itemBundle.putString("currency", item.getCurrency());
            itemBundles.add(itemBundle);
            index++;
        }
        // Converts the list into the Bundle array form that putParcelableArray takes.
        bundle.putParcelableArray("items", itemBundles.toArray(new Bundle[0]));
        instance.logEvent("view_item_list", bundle);
    }

    /**
     * Records a scanner device search with its result, result code and number of devices found.
     */
    public static final void logScanSearchDevices(Context context, String result, String resultCode, String count) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        // The result code is stored under the generic key "type", the same key the other scan
        // events use.
        bundle.putString("type", resultCode);
        bundle.putString("count", count);
        instance.logEvent("scan_search_devices", bundle);
    }

    /**
     * Records one scanned page: outcome, mode and three numeric settings passed as strings.
     */
    public static final void logScanPage(Context context, String result, String resultCode, String mode, String resolution, String width, String height) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("type", resultCode);
        bundle.putString("mode", mode);
        // Resolution, width and height fill "count_1" to "count_3" in that order.
        bundle.putString("count_1", resolution);
        bundle.putString("count_2", width);
        bundle.putString("count_3", height);
        instance.logEvent("scan_scan_page", bundle);
    }

    /**
     * Records the opening of a scanner device with its driver type, model and vendor.
     */
    public static final void logScanOpenDevice(Context context, String result, String resultCode, String driverType, String devModel, String devVendor) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("type", resultCode);
        // The driver type goes to "driver" and the vendor to "model_1", matching the keys of the
        // print printer event.
        bundle.putString("driver", driverType);
        bundle.putString("model", devModel);
        bundle.putString("model_1", devVendor);
        instance.logEvent("scan_open_device", bundle);
    }

    /**
     * Records saving scanned output in a given format.
     */
    public static final void logScanSave(Context context, String format, int count) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("type", format);
        // The int count is turned into a string, for example 3 becomes "3", because every
        // parameter in this event is a string.
        bundle.putString("count", String.valueOf(count));
        instance.logEvent("scan_save", bundle);
    }

    /**
     * Records scanner initialization with only the result and the result code.
     */
    public static final void logScanInit(Context context, String result, String resultCode) {

        FirebaseAnalytics instance = FirebaseAnalytics.getInstance(context);
        Bundle bundle = new Bundle();
        bundle.putString("result", result);
        bundle.putString("type", resultCode);
        instance.logEvent("scan_init", bundle);
    }
}
