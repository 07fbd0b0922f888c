/*
 * Holds a contact list and converts it to and from JSON. The list has a name display format, a
 * sort order and contacts, and each contact has two names, an optional bitmap and named sections
 * of typed values. The nested Serializer, shared through the static Companion, writes the enums by
 * constant name, the bitmap as Base64 of a PNG and the nested lists as JSON arrays. It reads the
 * same layout back into read-only lists. On read, a null object and missing keys fall back to
 * defaults and empty values, so a partly filled object still yields a full ContactList.
 */
package app.conversations;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.io.encoding.Base64;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ContactList implements JsonStorage {
    private final NameFormat showAs;
    private final SortOrder sortBy;
    /**
     * Stored as passed in, with no copy, so a caller that keeps a mutable reference can still
     * change it. Lists built by the Serializer are read-only.
     */
    private final List<Contact> contacts;

    /**
     * Written to JSON with name() and read back with valueOf, so renaming a constant makes older
     * stored "show_as" values throw on read.
     */
    public enum NameFormat {
        FIRST_NAME,
        LAST_NAME;

        /**
         * Fixed list of the constants, built once from values() when the enum class is
         * initialised.
         */
        private static final EnumEntries<NameFormat> entries = EnumEntriesKt.enumEntries(values());
    }

    /**
     * Each constant pairs a name field with a direction. As with NameFormat, the JSON form under
     * "sort_by" is the exact constant name.
     */
    public enum SortOrder {
        FIRST_NAME_ASC,
        FIRST_NAME_DESC,
        LAST_NAME_ASC,
        LAST_NAME_DESC;

        private static final EnumEntries<SortOrder> entries = EnumEntriesKt.enumEntries(values());
    }

    /**
     * One typed value inside a section. Both strings must be non-null, and they are written and
     * read under the keys "value" and "type".
     */
    public static final class InfoItem {
        private final String value;
        private final String type;

        public InfoItem(final String value, final String type) {
            Intrinsics.checkNotNullParameter(value, "value");
            Intrinsics.checkNotNullParameter(type, "type");

            this.value = value;
            this.type = type;
        }

        public String getValue() {
            return this.value;
        }

        public String getType() {
            return this.type;
        }
    }

    /**
     * A named group of items. On read, a section whose "items" key is missing gets an empty list
     * rather than null.
     */
    public static final class InfoSection {
        private final String name;
        private final List<InfoItem> items;

        public InfoSection(final String name, final List<InfoItem> items) {
            Intrinsics.checkNotNullParameter(name, "name");
            Intrinsics.checkNotNullParameter(items, "items");

            this.name = name;
            this.items = items;
        }

        public String getName() {
            return this.name;
        }

        public List<InfoItem> getItems() {
            return this.items;
        }
    }

    /**
     * The image is the only field allowed to be null; the constructor checks the other three. The
     * reader produces a null image for any missing or undecodable picture.
     */
    public static final class Contact {
        private final String primaryName;
        private final String alternativeName;
        private final Bitmap image;
        private final List<InfoSection> infoSections;

        public Contact(final String primaryName, final String alternativeName, final Bitmap image, final List<InfoSection> infoSections) {
            Intrinsics.checkNotNullParameter(primaryName, "primaryName");
            Intrinsics.checkNotNullParameter(alternativeName, "alternativeName");
            Intrinsics.checkNotNullParameter(infoSections, "infoSections");

            this.primaryName = primaryName;
            this.alternativeName = alternativeName;
            this.image = image;
            this.infoSections = infoSections;
        }

        public String getPrimaryName() {
            return this.primaryName;
        }

        public String getAlternativeName() {
            return this.alternativeName;
        }

        public Bitmap getImage() {
            return this.image;
        }

        public List<InfoSection> getInfoSections() {
            return this.infoSections;
        }
    }

    /**
     * All three arguments must be non-null. Intrinsics throws on a null before any field is set.
     */
    public ContactList(final NameFormat showAs, final SortOrder sortBy, final List<Contact> contacts) {
        Intrinsics.checkNotNullParameter(showAs, "showAs");
        Intrinsics.checkNotNullParameter(sortBy, "sortBy");
        Intrinsics.checkNotNullParameter(contacts, "contacts");
        
        this.showAs = showAs;
        this.sortBy = sortBy;
        this.contacts = contacts;
    }

    public List<Contact> getContacts() {
        return this.contacts;
    }

    public NameFormat getShowAs() {
        return this.showAs;
    }

    public SortOrder getSortBy() {
        return this.sortBy;
    }

    /**
     * Shared serializer instance. The null argument selects the public marker constructor.
     */
    public static final Serializer Companion = new Serializer(null);

    public static final class Serializer extends JsonStorage.BaseJsonStorage {

        /**
         * The marker argument is ignored, and the call only forwards to the private no-argument
         * constructor.
         */
        public Serializer(final DefaultConstructorMarker marker) {
            this();
        }

        private Serializer() {}

        @Override
        public void serialize(final JsonStorage storage, final JSONObject json) {
            // The cast assumes the storage is a ContactList; any other JsonStorage makes it throw
            // ClassCastException.
            ContactList this_ = (ContactList)storage;

            writeContacts(this_, json);
        }

        /**
         * Builds a new ContactList from the object. A null argument is accepted and gives
         * FIRST_NAME, FIRST_NAME_ASC and no contacts.
         */
        @Override
        protected ContactList deserialize(final JSONObject json) {

            // The fallback is FIRST_NAME both when the whole object is null and when it has no
            // "show_as" key.
            NameFormat showAs;
            if (json != null) {
                // optString with a null fallback returns null for a missing key, so the fallback
                // branch is taken; an unknown name still makes valueOf throw.
                String rawShowAs = json.optString("show_as", null);
                if (rawShowAs != null) {
                    showAs = NameFormat.valueOf(rawShowAs);
                } else {
                    showAs = NameFormat.FIRST_NAME;
                }
            } else {
                showAs = NameFormat.FIRST_NAME;
            }

            SortOrder sortBy;
            if (json != null) {
                // Same as show_as: a missing "sort_by" falls back, while an unknown name makes
                // valueOf throw.
                String rawSortBy = json.optString("sort_by", null);
                if (rawSortBy != null) {
                    sortBy = SortOrder.valueOf(rawSortBy);
                } else {
                    sortBy = SortOrder.FIRST_NAME_ASC;
                }
            } else {
                sortBy = SortOrder.FIRST_NAME_ASC;
            }

            // Filled through a Kotlin list builder and frozen by build at the end, so the returned
            // list is read-only. A missing "contacts" array leaves it empty.
            List<Contact> contacts = CollectionsKt.createListBuilder();
            if (json != null) {
                JSONArray rawContacts = json.optJSONArray("contacts");
                if (rawContacts != null) {
                    int contactsSize = rawContacts.length();
                    for (int i = 0; i < contactsSize; i++) {
                        // Entries that are not JSON objects come back as null here and are
                        // skipped. For example, an array of three entries with one string among
                        // them yields two contacts.
                        JSONObject rawContact = rawContacts.optJSONObject(i);
                        if (rawContact != null) {

                            // A missing name becomes an empty string, because optString without a
                            // fallback returns "" rather than null. This keeps the Contact
                            // constructor's non-null checks satisfied.
                            String primaryName = rawContact.optString("primary_name");
                            Intrinsics.checkNotNullExpressionValue(primaryName, "optString(...)");

                            String alternativeName = rawContact.optString("alternative_name");
                            Intrinsics.checkNotNullExpressionValue(alternativeName, "optString(...)");

                            // A contact written with no image has no "image" key at all, so this
                            // reads as the empty string.
                            String rawImage = rawContact.optString("image");
                            Bitmap image;
                            // Any failure maps to a null image. Invalid Base64 throws and is
                            // caught here, and bytes that are not a picture make decodeStream
                            // return null. An empty string decodes to zero bytes and also ends as
                            // null.
                            try {
                                byte[] imageBytes = Base64.Default.decode(rawImage, 0, rawImage.length());
                                image = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
                            } catch (final Exception ignored) {
                                image = null;
                            }

                            List<InfoSection> infoSections = CollectionsKt.createListBuilder();
                            // Same pattern one level down: non-object sections and items are
                            // skipped, and missing arrays give empty lists.
                            JSONArray rawInfoSections = rawContact.optJSONArray("info_sections");
                            if (rawInfoSections != null) {
                                int sectionsSize = rawInfoSections.length();
                                for (int j = 0; j < sectionsSize; j++) {
                                    JSONObject rawSection = rawInfoSections.optJSONObject(j);
                                    if (rawSection != null) {

                                        String sectionName = rawSection.optString("name");
                                        Intrinsics.checkNotNullExpressionValue(sectionName, "optString(...)");

                                        List<InfoItem> items = CollectionsKt.createListBuilder();
                                        JSONArray rawItems = rawSection.optJSONArray("items");
                                        if (rawItems != null) {
                                            int itemsSize = rawItems.length();
                                            for (int k = 0; k < itemsSize; k++) {
                                                JSONObject rawItem = rawItems.optJSONObject(k);
                                                if (rawItem != null) {

                                                    String value = rawItem.optString("value");
                                                    Intrinsics.checkNotNullExpressionValue(value, "optString(...)");

                                                    String type = rawItem.optString("type");
                                                    Intrinsics.checkNotNullExpressionValue(type, "optString(...)");

                                                    items.add(new InfoItem(value, type));
                                                }
                                            }
                                        }

                                        // build freezes the item list before it is stored, so each
                                        // section holds a read-only list.
                                        infoSections.add(new InfoSection(sectionName, CollectionsKt.build(items)));
                                    }
                                }
                            }

                            contacts.add(new Contact(primaryName, alternativeName, image, CollectionsKt.build(infoSections)));
                        }
                    }
                }
            }

            return new ContactList(showAs, sortBy, CollectionsKt.build(contacts));
        }

        /**
         * Writes "show_as", "sort_by" and "contacts" into the given object, replacing any keys of
         * the same name. Nested lists are written as arrays even when empty, so reading back gives
         * the same empty lists.
         */
        protected void writeContacts(final ContactList contactList, final JSONObject json) {
            try {
                // The "<this>" label names the ContactList argument in the exception message when
                // it is null.
                Intrinsics.checkNotNullParameter(contactList, "<this>");
                Intrinsics.checkNotNullParameter(json, "json");

                // These constant names, such as FIRST_NAME_ASC, are exactly what deserialize
                // passes to valueOf, so both sides must stay in step.
                json.put("show_as", contactList.getShowAs().name());
                json.put("sort_by", contactList.getSortBy().name());

                JSONArray jsonContacts = new JSONArray();
                for (final Contact contact : contactList.getContacts()) {
                    JSONObject jsonContact = new JSONObject();
                    jsonContact.put("primary_name", contact.getPrimaryName());
                    jsonContact.put("alternative_name", contact.getAlternativeName());

                    String image;
                    Bitmap srcImage = contact.getImage();
                    if (srcImage != null) {
                        Base64.Default base64 = Base64.Default;
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality value of 100 does not change the output.
                        // The resulting bytes are then Base64-encoded into one string.
                        srcImage.compress(Bitmap.CompressFormat.PNG, 100, stream);
                        byte[] buffer = stream.toByteArray();
                        Intrinsics.checkNotNullExpressionValue(buffer, "toByteArray(...)");

                        image = base64.encode(buffer, 0, buffer.length);
                    } else {
                        image = null;
                    }
                    // Putting null removes the key from this fresh object, so a contact without an
                    // image is stored with no "image" key rather than a JSON null.
                    jsonContact.put("image", image);

                    JSONArray jsonInfoSections = new JSONArray();
                    for (final InfoSection section : contact.getInfoSections()) {
                        JSONObject jsonInfoSection = new JSONObject();
                        jsonInfoSection.put("name", section.getName());

                        JSONArray jsonInfoItems = new JSONArray();
                        for (final InfoItem item : section.getItems()) {
                            JSONObject jsonInfoItem = new JSONObject();
                            jsonInfoItem.put("value", item.getValue());
                            jsonInfoItem.put("type", item.getType());
                            jsonInfoItems.put(jsonInfoItem);
                        }
                        jsonInfoSection.put("items", jsonInfoItems);

                        jsonInfoSections.put(jsonInfoSection);
                    }
                    jsonContact.put("info_sections", jsonInfoSections);

                    jsonContacts.put(jsonContact);
                }
                json.put("contacts", jsonContacts);
            } catch (final Throwable thrown) {
                // JSONException from put is a checked exception. rethrow passes it to the caller
                // unchanged even though serialize declares no checked exceptions.
                throw rethrow(thrown);
            }
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}
