/*
 * Holds a list of email messages and converts it to and from JSON. Each message has a timestamp,
 * from/to/cc/bcc address lists, a subject, text and attachment strings. The nested Serializer,
 * shared through the static Companion, writes each message as an object in a "messages" array,
 * each address as an {email, name} object and each list as an array. Reading walks the same layout
 * with two helpers that hand each array element to a lambda, which appends it to a Kotlin list
 * builder. Missing values become zero, empty strings or empty lists, so a null or partial object
 * still yields a MessageList.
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

public final class MessageList implements JsonStorage {
    /**
     * Stored as passed in, with no copy. Lists built by the Serializer are read-only.
     */
    private final List<Message> messages;

    /**
     * Both parts must be non-null. The reader supplies "" for a missing email or name, so an
     * address can be empty in both parts.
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
     * Every field except the long date must be non-null. The date round-trips unchanged through
     * "date", and a missing key reads as 0.
     */
    public static final class Message {
        private final long date;
        private final List<EmailAddress> from;
        private final List<EmailAddress> to;
        private final List<EmailAddress> cc;
        private final List<EmailAddress> bcc;
        private final String subject;
        private final String text;
        private final List<String> attachments;

        public Message(final long date, final List<EmailAddress> from, final List<EmailAddress> to, final List<EmailAddress> cc, final List<EmailAddress> bcc, final String subject, final String text, final List<String> attachments) {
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

        public List<EmailAddress> getFrom() {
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

    public MessageList(final List<Message> messages) {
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
         * Calls the consumer once per array element, in order. Elements that are not JSON objects
         * are not skipped: optJSONObject gives null and emailFromJson turns that into an address
         * with empty email and name. The number of addresses therefore always equals the array
         * length.
         */
        private final void addAddresses(final JSONArray jsonArray, final Function1<? super EmailAddress, Unit> consumer) {
            int size = jsonArray.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                consumer.invoke(emailFromJson(jsonObject));
            }
        }

        /**
         * Every element is passed on in order, and a non-string element is converted to text by
         * optString. The number of strings therefore equals the array length.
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
         * Produces the {email, name} object that emailFromJson reads back.
         */
        private final JSONObject emailToJson(final EmailAddress email) throws JSONException {
            JSONObject root = new JSONObject();
            root.put("email", email.getEmail());
            root.put("name", email.getName());
            return root;
        }

        /**
         * Accepts null and then returns an address with both parts empty. For a present object, a
         * missing key yields "" for that part, because optString without a fallback returns the
         * empty string.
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
            // The cast assumes the storage is a MessageList; any other JsonStorage makes it throw
            // ClassCastException.
            MessageList this_ = (MessageList)storage;

            writeMessages(this_, json);
        }

        @Override
        protected MessageList deserialize(final JSONObject json) {
            List<Message> messages;

            // A null object or a missing "messages" array gives an empty list. Otherwise the
            // builder collects one Message per object entry.
            if (json != null) {
                JSONArray jsonArray = json.optJSONArray("messages");
                if (jsonArray != null) {
                    List<Message> messages2 = CollectionsKt.createListBuilder();
                    int size = jsonArray.length();
                    for (int i = 0; i < size; i++) {
                        // Non-object entries are skipped here, unlike address entries, which
                        // become empty addresses.
                        JSONObject message = jsonArray.optJSONObject(i);
                        if (message != null) {
                            // A missing or non-numeric date reads as 0.
                            long date = message.optLong("date");

                            List<EmailAddress> from = CollectionsKt.createListBuilder();
                            JSONArray fromJsonArray = message.optJSONArray("from");
                            if (fromJsonArray != null) {
                                // The lambda appends to this list's builder and returns Unit, as
                                // Function1 requires. A missing "from" array leaves the list
                                // empty. The same applies to to, cc, bcc and attachments below.
                                addAddresses(fromJsonArray, value -> {
                                    Intrinsics.checkNotNullParameter(value, "it");
                                    from.add(value);
                                    return Unit.INSTANCE;
                                });
                            }

                            List<EmailAddress> to = CollectionsKt.createListBuilder();
                            JSONArray toJsonArray = message.optJSONArray("to");
                            if (toJsonArray != null) {
                                addAddresses(toJsonArray, value2 -> {
                                    Intrinsics.checkNotNullParameter(value2, "it");
                                    to.add(value2);
                                    return Unit.INSTANCE;
                                });
                            }

                            List<EmailAddress> cc = CollectionsKt.createListBuilder();
                            JSONArray ccJsonArray = message.optJSONArray("cc");
                            if (ccJsonArray != null) {
                                addAddresses(ccJsonArray, value3 -> {
                                    Intrinsics.checkNotNullParameter(value3, "it");
                                    cc.add(value3);
                                    return Unit.INSTANCE;
                                });
                            }

                            List<EmailAddress> bcc = CollectionsKt.createListBuilder();
                            JSONArray bccJsonArray = message.optJSONArray("bcc");
                            if (bccJsonArray != null) {
                                addAddresses(bccJsonArray, value4 -> {
                                    Intrinsics.checkNotNullParameter(value4, "it");
                                    bcc.add(value4);
                                    return Unit.INSTANCE;
                                });
                            }

                            // Missing subject or text become empty strings, which satisfies the
                            // Message constructor's non-null checks.
                            String subject = message.optString("subject");
                            Intrinsics.checkNotNullExpressionValue(subject, "optString(...)");

                            String text = message.optString("text");
                            Intrinsics.checkNotNullExpressionValue(text, "optString(...)");

                            List<String> attachments = CollectionsKt.createListBuilder();
                            JSONArray attachmentsJsonArray = message.optJSONArray("attachments");
                            if (attachmentsJsonArray != null) {
                                addStrings(attachmentsJsonArray, value5 -> {
                                    Intrinsics.checkNotNullParameter(value5, "it");
                                    attachments.add(value5);
                                    return Unit.INSTANCE;
                                });
                            }

                            // build freezes each builder, so the Message holds read-only lists.
                            messages2.add(new Message(date, CollectionsKt.build(from), CollectionsKt.build(to), CollectionsKt.build(cc), CollectionsKt.build(bcc), subject, text, CollectionsKt.build(attachments)));
                        }
                    }

                    messages = CollectionsKt.build(messages2);
                } else {
                    messages = CollectionsKt.emptyList();
                }
            } else {
                messages = CollectionsKt.emptyList();
            }

            return new MessageList(messages);
        }

        /**
         * Puts a "messages" array into the given object, replacing any existing one. Every list is
         * written even when empty, so deserialize rebuilds the same field values.
         */
        protected void writeMessages(final MessageList messageList, final JSONObject json) {
            try {
                Intrinsics.checkNotNullParameter(messageList, "<this>");
                Intrinsics.checkNotNullParameter(json, "json");

                JSONArray jsonMessages = new JSONArray();

                for (final Message message : messageList.getMessages()) {
                    JSONObject jsonMessage = new JSONObject();
                    // Stored as a JSON number, which optLong reads back unchanged.
                    jsonMessage.put("date", message.getDate());

                    // Each address becomes its own {email, name} object through emailToJson, in
                    // list order.
                    JSONArray jsonFrom = new JSONArray();
                    for (final EmailAddress from : message.getFrom()) {
                        jsonFrom.put(emailToJson(from));
                    }
                    jsonMessage.put("from", jsonFrom);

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
