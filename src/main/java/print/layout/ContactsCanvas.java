/*
 * Prints a contact list as a page layout. The constructor turns the list's own name format and
 * sort order into two print options, and buildContent reads those options back to order the
 * contacts and choose each displayed name. Each contact becomes an avatar with a caption, followed
 * by its non-empty info sections, with every field broken into indented lines. getContentInfo
 * reports the option values and the contact, section and field totals for analytics. The same
 * option objects are read at construction, rendering and reporting, so rendering and reporting use
 * whatever values they hold at that moment.
 */
package print.layout;

import app.analytics.AnalyticsLogger;
import app.conversations.ContactList;
import com.hammermill.premium.R;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;

import kotlin.collections.CollectionsKt;
import kotlin.text.StringsKt;
import androidx.core.graphics.drawable.DrawableKt;
import androidx.core.content.ContextCompat;

public final class ContactsCanvas extends PageLayout {

    public static final class Companion {

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * The list being printed. buildContent sorts a copy of its contacts with sortedWith, so the
     * list itself is never reordered.
     */
    private final ContactList contacts;
    /**
     * Option "show_as", with the values first_name and last_name, seeded from the list's name
     * format.
     */
    private final BasePrintDocument.OptionSetting showAsOption;
    /**
     * Option "sort_by", with four name-and-direction values, seeded from the list's sort order.
     */
    private final BasePrintDocument.OptionSetting sortOption;
    /**
     * A 56x56 avatar for contacts that have no image. It is null when the drawable cannot be
     * loaded.
     */
    private final Bitmap placeholderAvatar;
    public static final Companion Companion = new Companion(null);

    public ContactsCanvas(Application app, ContactList contactsData, String source) {

        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(contactsData, "contactsData");
        Intrinsics.checkNotNullParameter(source, "source");

        this.contacts = contactsData;

        // Maps the list's name format to the matching option value. A format outside the two
        // handled cases throws NoWhenBranchMatchedException instead of falling back to a default.
        String[] showAsValues = {"first_name", "last_name"};
        ContactList.NameFormat showAs = contactsData.getShowAs();
        String str = "first_name";
        switch (showAs) {
            case FIRST_NAME:
                break;
            case LAST_NAME:
                str = "last_name";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        this.showAsOption = new BasePrintDocument.OptionSetting("show_as", showAsValues, str, false);

        // The same mapping for sort order. For example, LAST_NAME_DESC selects "last_name_desc" as
        // the initial value.
        String[] sortValues = {"first_name_asc", "first_name_desc", "last_name_asc", "last_name_desc"};
        ContactList.SortOrder sortBy = contactsData.getSortBy();
        String str2 = "first_name_asc";
        switch (sortBy) {
            case FIRST_NAME_ASC:
                break;
            case FIRST_NAME_DESC:
                str2 = "first_name_desc";
                break;
            case LAST_NAME_ASC:
                str2 = "last_name_asc";
                break;
            case LAST_NAME_DESC:
                str2 = "last_name_desc";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        this.sortOption = new BasePrintDocument.OptionSetting("sort_by", sortValues, str2, false);
        // Fixed card title and default key, read back by getContentType and getSettingsKey; they do not
        // vary with the contact list.
        this.title = "contacts";
        this.defaultKey = "DEFAULT";

        // The two contact options come first, followed by the options inherited from PageLayout.
        this.options = CollectionsKt.plus(CollectionsKt.listOf(new BasePrintDocument.OptionSetting[]{
                this.showAsOption,
                this.sortOption
        }), super.getOptions());

        Drawable drawable = ContextCompat.getDrawable(app, R.drawable.contact_placeholder);
        this.placeholderAvatar = drawable != null ? DrawableKt.toBitmap(drawable, 56, 56, null) : null;
    }

    @Override
    protected void buildContent(ContentSink contentCanvas) {
        Intrinsics.checkNotNullParameter(contentCanvas, "contentCanvas");

        // Sorting runs again on every call, using the option's current value. Names are compared
        // case-insensitively, so "bob", "Alice" sorts ascending as Alice, bob.
        String key = this.sortOption.getValue();
        Iterable iterable = null;
        switch (key) {
            case "first_name_asc":
                iterable = this.contacts.getContacts();
                Comparator comparator = StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE);
                iterable = CollectionsKt.sortedWith(iterable, new FirstNameComparator(comparator));
                break;
            case "first_name_desc":
                iterable = this.contacts.getContacts();
                comparator = StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE);
                iterable = CollectionsKt.sortedWith(iterable, new FirstNameDescComparator(comparator));
                break;
            case "last_name_asc":
                iterable = this.contacts.getContacts();
                comparator = StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE);
                iterable = CollectionsKt.sortedWith(iterable, new LastNameComparator(comparator));
                break;
            case "last_name_desc":
                iterable = this.contacts.getContacts();
                comparator = StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE);
                iterable = CollectionsKt.sortedWith(iterable, new LastNameDescComparator(comparator));
                break;
            default:
                break;
        }
        // Unknown sort keys keep the original contact order
        if (iterable == null ) {
            iterable = this.contacts.getContacts();
        }
        Iterator iterator = iterable.iterator();
        ContactList.Contact contact;
        Object obj;
        ContentSink contentCanvas1;
        while (iterator.hasNext()) {
            obj = iterator.next();
            contact = (ContactList.Contact) obj;
            contentCanvas1 = contentCanvas;
            // Adds 18 units of space before each contact, including the first one.
            contentCanvas1.addSpace(18);

            Bitmap image = contact.getImage();
            // The fallback can still be null if the placeholder failed to load. It is passed to
            // addImageWithCaption unchanged.
            if (image == null) {
                image = this.placeholderAvatar;
            }
            // A show_as value other than the two known ones leaves the caption as an empty string.
            String name = showAsOption.getValue();
            String displayName = "";
            if (Intrinsics.areEqual(name,"last_name")) {
                displayName = contact.getAlternativeName();
            }
            else if (Intrinsics.areEqual(name,"first_name")) {
                displayName = contact.getPrimaryName();
            }
            // Draws the avatar at 40x40, with the caption text at size 18.
            contentCanvas1.addImageWithCaption(image, 40, 40, displayName, 18, 0);

            for (ContactList.InfoSection section : (List<ContactList.InfoSection>) contact.getInfoSections()) {
                // Sections with no items are skipped entirely, including their header.
                if (!section.getItems().isEmpty()) {
                    contentCanvas1.addSpace(12);
                    contentCanvas1.addIndentedText(section.getName(), 14, 0, 20);
                    for (ContactList.InfoItem info : (List<ContactList.InfoItem>) section.getItems()) {
                        contentCanvas1.addSpace(6);
                        List vals;
                        Object val;
                        // Each line of a multi-line value becomes its own indented line. split
                        // always returns at least one element, so index 0 exists even for an empty
                        // value. For example, type "Home" with value "1 Main St\nSpringfield"
                        // prints "Home: 1 Main St" and then "Springfield".
                        vals = StringsKt.split(info.getValue(), new String[]{"\n"}, false, 0);
                        List valsMutable = CollectionsKt.toMutableList(vals);
                        if (info.getType().length() > 0) {
                            // The non-breaking space keeps a line break from falling between the
                            // type label and the first value line.
                            val = info.getType() + ":\u00a0" + valsMutable.get(0);
                            valsMutable.set(0, val);
                        }
                        for (String v : (List<String>)valsMutable) {
                            contentCanvas1.addIndentedText(v, 11, 0, 20);
                        }
                    }
                }
            }
            contentCanvas = contentCanvas1;
        }

    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        String source = this.getSource();
        String fontSize = this.getFontSizeSetting().getValue();
        String orientation = this.getOrientationSetting().getValue();
        String margins = this.getMarginSetting().getValue();
        String columns = this.getColumnsSetting().getValue();
        String contentArea = this.getContentAreaSetting().getValue();
        String showAs = this.showAsOption.getValue();
        String sortBy = this.sortOption.getValue();
        String contactCount = String.valueOf(contacts.getContacts().size());
        int sectionsCnt = 0;
        Iterator cs = this.contacts.getContacts().iterator();
        while(cs.hasNext()) {
            Object c = cs.next();
            sectionsCnt += ((ContactList.Contact) c).getInfoSections().size();
        }
        String sectionCount = String.valueOf(sectionsCnt);
        int fieldsCnt = 0;
        cs = this.contacts.getContacts().iterator();
        while(cs.hasNext()) {
            Object  c = cs.next();
            Iterator it = ((ContactList.Contact) c).getInfoSections().iterator();
            int items = 0;
            while (it.hasNext()) {
                Object s = it.next();
                items += ((ContactList.InfoSection) s).getItems().size();
            }
            fieldsCnt += items;
        }
        String fieldCount = String.valueOf(fieldsCnt);
        return new AnalyticsLogger.PrintJob2.ContactsContent(
                source,
                fontSize,
                orientation,
                margins,
                columns,
                contentArea,
                showAs,
                sortBy,
                contactCount,
                sectionCount,
                fieldCount
        );
    }

    @Override
    public List getOptions() {
        return this.options;
    }


    @Override
    public String getContentType() {
        return this.title;
    }


    @Override
    public String getSettingsKey() {
        return this.defaultKey;
    }

    private final String title;
    private final String defaultKey;
    private final List options;

}
