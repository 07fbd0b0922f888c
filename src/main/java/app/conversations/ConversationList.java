/*
 * Holds a saved set of conversations, each with its messages and their bitmap images, plus a
 * chosen sort order, and converts that tree to and from a JSONObject. The nested Serializer is the
 * entry point: its inherited save calls serialize, which walks conversations, then messages, then
 * images, and writes each bitmap as a Base64 string of PNG bytes. Its load hands the parsed object
 * to deserialize, which rebuilds the same tree in the same nesting order. The keys written by
 * writeConversations must match the keys read by deserialize, or a round trip loses data.
 */
package app.conversations;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.io.encoding.Base64;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ConversationList implements JsonStorage {
    /**
     * Shared serializer instance used for both save and load; Serializer's only public constructor
     * takes a marker argument that it ignores.
     */
    public static final Serializer SERIALIZER = new Serializer(null);
    /**
     * Only stored and written out by constant name here; nothing in this class reorders the
     * conversations list by it.
     */
    private final SortOrder sortConversationsBy;
    private final List<Conversation> conversations;

    public SortOrder getSortConversationsBy() {
        return sortConversationsBy;
    }

    /**
     * Saved files hold these names, and deserialize turns them back with valueOf, so renaming or
     * removing a constant makes files saved under the old name fail to load.
     */
    public enum SortOrder {
        DATE_NEWER_FIRST,
        DATE_OLDER_FIRST,
        COMPANION_NAME_ASC,
        COMPANION_NAME_DESC
    }

    public List<Conversation> getConversations() {
        return conversations;
    }

    public ConversationList(SortOrder sortConversationsBy, List<Conversation> conversations) {
        Intrinsics.checkNotNullParameter(sortConversationsBy, "sortConversationsBy");
        Intrinsics.checkNotNullParameter(conversations, "conversations");

        this.sortConversationsBy = sortConversationsBy;
        this.conversations = conversations;
    }

    /**
     * After deserialize, the messages list held here is read-only.
     */
    public static final class Conversation {
        private final String companions;
        private final long date;

        public List<Message> getMessages() {
            return messages;
        }

        private final List<Message> messages;
        public String getCompanions() {
            return companions;
        }

        public long getDate() {
            return date;
        }

        public Conversation(String companions, long date, List<Message> messages) {
            Intrinsics.checkNotNullParameter(companions, "companions");
            Intrinsics.checkNotNullParameter(messages, "messages");

            this.companions = companions;
            this.date = date;
            this.messages = messages;
        }
    }

    public static final class Message {
        private final String sender;
        private final String subject;
        private final String text;

        public List<Bitmap> getImages() {
            return images;
        }

        private final List<Bitmap> images;

        public String getSender() {
            return sender;
        }

        public String getSubject() {
            return subject;
        }

        public String getText() {
            return text;
        }

        public long getDate() {
            return date;
        }

        private final long date;

        /**
         * subject and images are not null-checked, unlike sender and text; writeConversations
         * writes an empty images array when images is null.
         */
        public Message(String sender, String subject, String text, List<Bitmap> images, long date) {
            Intrinsics.checkNotNullParameter(sender, "sender");
            Intrinsics.checkNotNullParameter(text, "text");
            this.sender = sender;
            this.subject = subject;
            this.text = text;
            this.images = images;
            this.date = date;
        }

    }

    /**
     * Maps a ConversationList to the JSON layout used by BaseJsonStorage's save and load.
     */
    public static final class Serializer extends BaseJsonStorage {
        public Serializer(DefaultConstructorMarker marker) {
            this();
        }

        private Serializer() {
            super();
        }

        @Override
        public void serialize(JsonStorage storage, JSONObject json) {
            // The cast means that passing any other JsonStorage type throws ClassCastException.
            writeConversations((ConversationList) storage, json);
        }

        @Override
        protected ConversationList deserialize(JSONObject json) {
            // This default applies when json is null or has no "sort_conversations_by" key; an
            // unknown name still makes valueOf throw.
            SortOrder sortConversationsBy = SortOrder.DATE_NEWER_FIRST;
            JSONArray array;
            int len;

            // optString with a null fallback returns null for a missing key.
            String sortConversationsByStr = json != null ? json.optString("sort_conversations_by", null) : null;
            if (sortConversationsByStr != null) {
                sortConversationsBy = SortOrder.valueOf(sortConversationsByStr);
            }

            // Builder lists are filled in the loops below and then sealed with build, so every
            // list in the returned tree is read-only.
            List<Conversation> conversations = CollectionsKt.createListBuilder();
            if (json != null) {
                array = json.optJSONArray("conversations");
            }
            else {
                array = null;
            }

            if (array != null) {
                len = array.length();
                for (int i = 0; i < len; i++) {
                    // Entries that are not objects are skipped without error, so there can be
                    // fewer conversations than array entries.
                    JSONObject obj = array.optJSONObject(i);
                    if (obj != null) {
                        String companions = obj.optString("companions");
                        Intrinsics.checkNotNullExpressionValue(companions, "optString(...)");
                        // A missing or non-numeric date reads as 0.
                        long date = obj.optLong("date");

                        JSONArray array2 = obj.optJSONArray("messages");
                        List<Message> messages = CollectionsKt.createListBuilder();
                        if (array2 != null) {
                            int len2 = array2.length();
                            for (int j = 0; j < len2; j++) {
                                JSONObject obj2 = array2.optJSONObject(j);
                                if (obj2 != null) {
                                    String sender = obj2.optString("sender");
                                    Intrinsics.checkNotNullExpressionValue(sender, "optString(...)");
                                    // subject gets no null check because Message accepts a null
                                    // subject; a missing key still yields an empty string here.
                                    String subject = obj2.optString("subject");
                                    String text = obj2.optString("text");
                                    Intrinsics.checkNotNullExpressionValue(text, "optString(...)");

                                    JSONArray array3 = obj2.optJSONArray("images");
                                    List<Bitmap> images = CollectionsKt.createListBuilder();
                                    if (array3 != null) {
                                        int len3 = array3.length();
                                        for (int k = 0; k < len3; k++) {
                                            String imageStr = array3.optString(k);
                                            if (imageStr != null) {
                                                // Each entry is Base64 text of an encoded image,
                                                // decoded whole into bytes for BitmapFactory.
                                                // Invalid Base64 makes decode throw, and bytes that
                                                // are not a decodable image make decodeStream return
                                                // null, which the next check turns into an
                                                // exception; either way one bad image ends the whole
                                                // load with an exception.
                                                InputStream inputStream = new ByteArrayInputStream(Base64.Default.decode(imageStr, 0, imageStr.length()));
                                                Bitmap bmp = BitmapFactory.decodeStream(inputStream);
                                                Intrinsics.checkNotNullExpressionValue(bmp, "decodeStream(...)");
                                                images.add(bmp);
                                            }
                                        }
                                    }

                                    // Reassigning to the built list seals it read-only before it
                                    // goes into the Message.
                                    images = CollectionsKt.build(images);

                                    long date2 = obj2.optLong("date");
                                    messages.add(new Message(sender, subject, text, images, date2));
                                }
                            }
                        }

                        messages = CollectionsKt.build(messages);

                        conversations.add(new Conversation(companions, date, messages));
                    }
                }
            }

            // With json null or without a "conversations" array this is empty, so loading a
            // missing file gives DATE_NEWER_FIRST and no conversations.
            conversations = CollectionsKt.build(conversations);

            return new ConversationList(sortConversationsBy, conversations);
        }

        /**
         * Writes the tree with the same nesting and key names that deserialize reads. Any
         * throwable, including the checked JSONException from put, passes through rethrow, so this
         * method needs no throws clause.
         */
        protected void writeConversations(ConversationList $this$writeConversations, JSONObject json) {
            try {
                Intrinsics.checkNotNullParameter($this$writeConversations, "<this>");
                Intrinsics.checkNotNullParameter(json, "json");
                json.put("sort_conversations_by", $this$writeConversations.getSortConversationsBy().name());

                JSONArray array = new JSONArray();
                for (Conversation conversation : $this$writeConversations.getConversations()) {
                    JSONObject obj = new JSONObject();
                    obj.put("companions", conversation.getCompanions());
                    obj.put("date", conversation.getDate());

                    JSONArray messagesArray = new JSONArray();
                    for (Message message : conversation.getMessages()) {
                        JSONObject obj2 = new JSONObject();
                        obj2.put("sender", message.getSender());
                        // JSONObject.put with a null value removes the key, so a null subject is
                        // absent from the output and reads back as an empty string.
                        obj2.put("subject", message.getSubject());
                        obj2.put("text", message.getText());

                        JSONArray imagesArray = new JSONArray();
                        Iterable<Bitmap> images = message.getImages();
                        // A null images list still produces an empty "images" array, so every
                        // written message has that key.
                        if (images != null) {
                            Iterator<Bitmap> iterator = images.iterator();
                            while (iterator.hasNext()) {
                                Bitmap bitmap = iterator.next();
                                Base64.Default base64 = Base64.Default;
                                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                                // PNG is lossless, so the quality value of 100 has no effect; each
                                // bitmap is stored as full PNG bytes, which Base64 then grows by
                                // about four characters for every three bytes.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                                Unit unit = Unit.INSTANCE;
                                byte[] arr = byteArrayOutputStream.toByteArray();
                                Intrinsics.checkNotNullExpressionValue(arr, "toByteArray(...)");
                                String bitmapStr = base64.encode(arr, 0, arr.length);
                                imagesArray.put(bitmapStr);
                            }
                        }

                        obj2.put("images", imagesArray);
                        obj2.put("date", message.getDate());
                        messagesArray.put(obj2);
                    }


                    obj.put("messages", messagesArray);
                    array.put(obj);
                }

                json.put("conversations", array);
            } catch (Throwable e) {
                // rethrow always throws, so this statement never completes normally; the throw
                // keyword only tells the compiler that the block ends here.
                throw rethrow(e);
            }
        }

        // Rethrows any throwable, checked ones included, without declaring it.
        private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
