/*
 * Holds a list of email messages in which each message has exactly one sender address instead of a
 * sender list, and converts it to and from JSON. Each message also has a timestamp, to/cc/bcc
 * lists, a subject, text and attachment strings. The nested Serializer, shared through the static
 * Companion, writes the sender as a single {email, name} object under "from" and the other lists
 * as arrays. Reading follows the same layout, feeding array elements one by one to lambdas that
 * append to Kotlin list builders. Anything missing falls back to zero, empty strings, an empty
 * address or empty lists.
 */
package app.conversations;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class SenderMessageList implements JsonStorage {
    /**
     * Stored as passed in, with no copy. Lists built by the Serializer are read-only.
     */
    private final List<Message> messages;

    /**
     * A type distinct from MessageList.EmailAddress, so addresses from one list type must be
     * copied to use them in the other. Both parts must be non-null.
     */
    public static final class EmailAddress {
        private final String email;
        private final String name;

        public EmailAddress(final String email, final String name) {
            Intrinsics.checkNotNullParameter(email, "email");
            Intrinsics.checkNotNullParameter(name, "name");

            this.email = email;
            this.name = name;
        }

        public String getEmail() {
            return this.email;
        }

        public String getName() {
            return this.name;
        }
    }

    /**
     * from is one required address rather than a list. The reader always supplies one, empty in
     * both parts when "from" is missing.
     */
    public static final class Message {
        private final long date;
        private final EmailAddress from;
        private final List<EmailAddress> to;
        private final List<EmailAddress> cc;
        private final List<EmailAddress> bcc;
        private final String subject;
        private final String text;
        private final List<String> attachments;

        public Message(final long date, final EmailAddress from, final List<EmailAddress> to, final List<EmailAddress> cc, final List<EmailAddress> bcc, final String subject, final String text, final List<String> attachments) {
            Intrinsics.checkNotNullParameter(from, "from");
            Intrinsics.checkNotNullParameter(to, "to");
            Intrinsics.checkNotNullParameter(cc, "cc");
            Intrinsics.checkNotNullParameter(bcc, "bcc");
            Intrinsics.checkNotNullParameter(subject, "subject");
            Intrinsics.checkNotNullParameter(text, "text");
            Intrinsics.checkNotNullParameter(attachments, "attachments");

            this.date = date;
            this.from = from;
            this.to = to;
            this.cc = cc;
            this.bcc = bcc;
            this.subject = subject;
            this.text = text;
            this.attachments = attachments;
        }

        public long getDate() {
            return this.date;
        }

        public EmailAddress getFrom() {
            return this.from;
        }

        public List<EmailAddress> getTo() {
            return this.to;
        }

        public List<EmailAddress> getCc() {
            return this.cc;
        }

        public List<EmailAddress> getBcc() {
            return this.bcc;
        }

        public String getSubject() {
            return this.subject;
        }

        public String getText() {
            return this.text;
        }

        public List<String> getAttachments() {
            return this.attachments;
        }
    }

    public List<Message> getMessages() {
        return this.messages;
    }

    public SenderMessageList(final List<Message> messages) {
        // A null list throws here before the field is set.
        Intrinsics.checkNotNullParameter(messages, "messages");

        this.messages = messages;
    }

    /**
     * Shared serializer instance, built through the public marker constructor with a null marker.
     */
    public static final Serializer Companion = new Serializer(null);

    public static final class Serializer extends JsonStorage.BaseJsonStorage {

        public Serializer(final DefaultConstructorMarker marker) {
            this();
        }

        private Serializer() {}

        /**
         * Calls the consumer once per element, in order. Non-object elements become addresses with
         * empty email and name rather than being skipped, so the count matches the array length.
         */
        private final void addAddresses(final JSONArray jsonArray, final Function1<? super EmailAddress, Unit> consumer) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                consumer.invoke(emailFromJson(jsonObject));
            }
        }

        /**
         * Every element is passed on in order, and optString converts non-string elements to text.
         */
        private final void addStrings(final JSONArray jsonArray, final Function1<? super String, Unit> consumer) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                String string = jsonArray.optString(i);
                Intrinsics.checkNotNullExpressionValue(string, "optString(...)");

                consumer.invoke(string);
            }
        }

        /**
         * Produces the {email, name} object that emailFromJson reads back, used for the sender and
         * for each list entry.
         */
        private final JSONObject emailToJson(final EmailAddress email) throws JSONException {
            JSONObject root = new JSONObject();
            root.put("email", email.getEmail());
            root.put("name", email.getName());
            return root;
        }

        /**
         * Accepts null and returns an address with both parts empty. A missing key in a present
         * object also yields "", because optString without a fallback returns the empty string.
         */
        private final EmailAddress emailFromJson(final JSONObject json) {
            String email;
            if (json != null) {
                String optString = json.optString("email");
                if (optString != null)
                    email = optString;
                else
                    email = "";
            } else {
                email = "";
            }

            String name;
            if (json != null) {
                String optString2 = json.optString("name");
                if (optString2 != null)
                    name = optString2;
                else
                    name = "";
            } else {
                name = "";
            }

            return new EmailAddress(email, name);
        }

        @Override
        public void serialize(final JsonStorage storage, final JSONObject json) {
            // The cast assumes the storage is a SenderMessageList; any other JsonStorage makes it
            // throw ClassCastException.
            SenderMessageList this_ = (SenderMessageList)storage;

            writeMessages(this_, json);
        }

        @Override
        protected SenderMessageList deserialize(final JSONObject json) {
            List<Message> messages;

            // A null object or a missing "messages" array gives an empty list. Otherwise one
            // Message is built per object entry, and non-object entries are skipped.
            if (json != null) {
                JSONArray jsonArray = json.optJSONArray("messages");
                if (jsonArray != null) {
                    List<Message> messages2 = CollectionsKt.createListBuilder();
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        JSONObject rawMessage = jsonArray.optJSONObject(i);
                        if (rawMessage != null) {
                            // A missing or non-numeric date reads as 0.
                            long date = rawMessage.optLong("date");

                            // optJSONObject returns null when "from" is missing or is not an
                            // object, and emailFromJson then gives an empty address. The non-null
                            // check in the Message constructor therefore always passes.
                            EmailAddress from = emailFromJson(rawMessage.optJSONObject("from"));

                            List<EmailAddress> to = CollectionsKt.createListBuilder();
                            JSONArray toJsonArray = rawMessage.optJSONArray("to");
                            if (toJsonArray != null) {
                                // The lambda appends to this list's builder and returns Unit, as
                                // Function1 requires. cc, bcc and attachments below follow the
                                // same pattern.
                                addAddresses(toJsonArray, value2 -> {
                                    Intrinsics.checkNotNullParameter(value2, "it");
                                    to.add(value2);
                                    return Unit.INSTANCE;
                                });
                            }

                            List<EmailAddress> cc = CollectionsKt.createListBuilder();
                            JSONArray ccJsonArray = rawMessage.optJSONArray("cc");
                            if (ccJsonArray != null) {
                                addAddresses(ccJsonArray, value3 -> {
                                    Intrinsics.checkNotNullParameter(value3, "it");
                                    cc.add(value3);
                                    return Unit.INSTANCE;
                                });
                            }

                            List<EmailAddress> bcc = CollectionsKt.createListBuilder();
                            JSONArray bccJsonArray = rawMessage.optJSONArray("bcc");
                            if (bccJsonArray != null) {
                                addAddresses(bccJsonArray, value4 -> {
                                    Intrinsics.checkNotNullParameter(value4, "it");
                                    bcc.add(value4);
                                    return Unit.INSTANCE;
                                });
                            }

                            // Missing subject or text become empty strings, which satisfies the
                            // Message constructor's non-null checks.
                            String subject = rawMessage.optString("subject");
                            Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");

                            String text = rawMessage.optString("text");
                            Intrinsics.checkNotNullExpressionValue(text, "optString(...)");

                            List<String> attachments = CollectionsKt.createListBuilder();
                            JSONArray attachmentsJsonArray = rawMessage.optJSONArray("attachments");
                            if (attachmentsJsonArray != null) {
                                addStrings(attachmentsJsonArray, value5 -> {
                                    Intrinsics.checkNotNullParameter(value5, "it");
                                    attachments.add(value5);
                                    return Unit.INSTANCE;
                                });
                            }

                            // build freezes each list builder, so the Message holds read-only
                            // lists.
                            messages2.add(new Message(date, from, CollectionsKt.build(to), CollectionsKt.build(cc), CollectionsKt.build(bcc), subject, text, CollectionsKt.build(attachments)));
                        }
                    }

                    messages = CollectionsKt.build(messages2);
                } else {
                    messages = CollectionsKt.emptyList();
                }
            } else {
                messages = CollectionsKt.emptyList();
            }

            return new SenderMessageList(messages);
        }

        /**
         * Puts a "messages" array into the given object, replacing any existing one. Every list is
         * written even when empty, so deserialize rebuilds the same field values.
         */
        protected void writeMessages(final SenderMessageList messageList, final JSONObject json) {
            try {
                Intrinsics.checkNotNullParameter(messageList, "<this>");
                Intrinsics.checkNotNullParameter(json, "json");

                JSONArray jsonMessages = new JSONArray();

                for (final Message message : messageList.getMessages()) {
                    JSONObject jsonMessage = new JSONObject();
                    jsonMessage.put("date", message.getDate());
                    // The sender is a nested object here, not an array as in MessageList, and
                    // deserialize reads it with optJSONObject to match.
                    jsonMessage.put("from", emailToJson(message.getFrom()));

                    JSONArray jsonTo = new JSONArray();
                    for (final EmailAddress to : message.getTo()) {
                        jsonTo.put(emailToJson(to));
                    }
                    jsonMessage.put("to", jsonTo);

                    JSONArray jsonCc = new JSONArray();
                    for (final EmailAddress cc : message.getCc()) {
                        jsonCc.put(emailToJson(cc));
                    }
                    jsonMessage.put("cc", jsonCc);

                    JSONArray jsonBcc = new JSONArray();
                    for (final EmailAddress bcc : message.getBcc()) {
                        jsonBcc.put(emailToJson(bcc));
                    }
                    jsonMessage.put("bcc", jsonBcc);

                    jsonMessage.put("subject", message.getSubject());
                    jsonMessage.put("text", message.getText());

                    // Attachments are written as plain strings, matching what addStrings reads.
                    JSONArray jsonAttachments = new JSONArray();
                    for (final String attachment : message.getAttachments()) {
                        jsonAttachments.put(attachment);
                    }
                    jsonMessage.put("attachments", jsonAttachments);

                    jsonMessages.put(jsonMessage);
                }

                json.put("messages", jsonMessages);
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
