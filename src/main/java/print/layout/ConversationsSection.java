/*
 * Lays out message conversations for printing. Conversations from ConversationList are ordered by
 * date or by companion name, and within each the messages are ordered by date. Each message is
 * then written as a sender line, optional images, the text with an optional subject prefix, and a
 * date line. getOptions puts the two sort OptionSettings ahead of the inherited page settings, and
 * the conversation order is preselected from the list's getSortConversationsBy(). buildContent
 * reads both settings at build time, and getContentInfo reports the page settings plus the
 * conversation count and total message count.
 */
package print.layout;

import android.app.Application;
import android.content.Context;
import android.text.format.DateUtils;

import app.analytics.AnalyticsLogger;
import app.conversations.ConversationList;

import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.comparisons.ComparisonsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;
import kotlin.text.StringsKt;

import com.hammermill.premium.R;

public final class ConversationsSection extends PageLayout {
    public static final Companion Companion = new Companion(null);
    private final List sortOptions;
    private final ConversationList messagesData;
    private final String contentKey;
    private final BasePrintDocument.OptionSetting sortConversations;
    private final BasePrintDocument.OptionSetting sortMessages;
    private final String defaultKey;
    /**
     * Sort options for conversations and messages come first, then the inherited page settings, so
     * getOptions lists them in that order.
     */
    private final Application app;

    /**
     * Null arguments fail in checkNotNullParameter before any field is set.
     */
    public ConversationsSection(Application app, ConversationList messagesData, String source) {
        super(source);
        Intrinsics.checkNotNullParameter(app, "app");
        Intrinsics.checkNotNullParameter(messagesData, "messagesData");
        Intrinsics.checkNotNullParameter(source, "source");
        this.app = app;
        this.messagesData = messagesData;
        this.contentKey = "messages";
        // Preselect the conversation order that the messages data was loaded with
        String sortBy = "conversations_by_date_newer_first";
        // Example: a list loaded with COMPANION_NAME_DESC preselects
        // "conversations_by_companion_name_desc". DATE_NEWER_FIRST keeps the newer-first value set
        // just above.
        switch (messagesData.getSortConversationsBy()) {
            case DATE_NEWER_FIRST:
                break;
            case DATE_OLDER_FIRST:
                sortBy = "conversations_by_date_older_first";
                break;
            case COMPANION_NAME_ASC:
                sortBy = "conversations_by_companion_name_asc";
                break;
            case COMPANION_NAME_DESC:
                sortBy = "conversations_by_companion_name_desc";
                break;
            // Any order value other than the four listed throws, so construction fails instead of
            // picking a default.
            default:
                throw new NoWhenBranchMatchedException();
        }
        this.sortConversations = new BasePrintDocument.OptionSetting("sort_conversations_by", new String[]{"conversations_by_date_newer_first", "conversations_by_date_older_first", "conversations_by_companion_name_asc", "conversations_by_companion_name_desc"}, sortBy, false);
        // Messages are preselected oldest first, independent of how the conversation list was
        // loaded.
        this.sortMessages = new BasePrintDocument.OptionSetting("sort_messages_by", new String[]{"messages_by_date_older_first", "messages_by_date_newer_first"}, "messages_by_date_older_first");
        this.defaultKey = "DEFAULT";
        // super.getOptions() is read here, once, so later changes to the inherited list are not
        // reflected in sortOptions.
        this.sortOptions = CollectionsKt.plus(CollectionsKt.listOf(new BasePrintDocument.OptionSetting[]{this.sortConversations, this.sortMessages}), super.getOptions());
    }

    @Override
    public List getOptions() {
        return this.sortOptions;
    }

    @Override
    protected void buildContent(ContentSink contentCanvas) {
        String subjectPrefix;
        Intrinsics.checkNotNullParameter(contentCanvas, "contentCanvas");
        // A value matching no case leaves the conversations in getConversations() order. Every
        // matched case sorts a new, stable-sorted copy, so ties keep their input order.
        Iterable iterable = this.messagesData.getConversations();
        String strC = this.sortConversations.getValue();
        switch (strC) {
            case "conversations_by_date_older_first":
                iterable = CollectionsKt.sortedWith(iterable, new ConversationsByDateOlderFirst());
                break;
            case "conversations_by_companion_name_desc": {
                // The order is case-insensitive. Example: "alice" and "Bob" sort as alice, then
                // Bob, where a plain compareTo would put "Bob" first because 'B' sorts before 'a'.
                Comparator comparatorB2 = StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE);
                // The descending comparator reuses the same case-insensitive order with its
                // arguments swapped, giving Bob, then alice.
                iterable = CollectionsKt.sortedWith(iterable, new ConversationsByCompanionDesc(comparatorB2));
                break;
            }
            case "conversations_by_companion_name_asc": {
                Comparator comparatorB = StringsKt.getCASE_INSENSITIVE_ORDER(StringCompanionObject.INSTANCE);
                iterable = CollectionsKt.sortedWith(iterable, new ConversationsByCompanionAsc(comparatorB));
                break;
            }
            case "conversations_by_date_newer_first":
                iterable = CollectionsKt.sortedWith(iterable, new ConversationsByDateNewerFirst());
                break;
            default:
                break;
        }

        for (ConversationList.Conversation conversation : (Iterable<ConversationList.Conversation>) iterable) {
            contentCanvas.addSpace(18);
            contentCanvas.addText(conversation.getCompanions(), 18, 1);
            Iterable iterable2 = conversation.getMessages();
            // The message order is read again for every conversation, but it gives the same value
            // each time within one build.
            String strC2 = this.sortMessages.getValue();
            if (Intrinsics.areEqual(strC2, "messages_by_date_older_first")) {
                iterable2 = CollectionsKt.sortedWith(iterable2, new MessagesByDateOlderFirst());
            } else if (Intrinsics.areEqual(strC2, "messages_by_date_newer_first")) {
                iterable2 = CollectionsKt.sortedWith(iterable2, new MessagesByDateNewerFirst());
            }

            for (ConversationList.Message message : (Iterable<ConversationList.Message>) iterable2) {
                contentCanvas.addSpace(6);
                // The sender line always ends in ':', even when getSender() is empty.
                ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, message.getSender() + ':', 14, 1, 0, 8, null);
                Collection images = message.getImages();
                // A null or empty image collection skips both the gap and addBitmaps, so messages
                // without images take no extra space.
                if (!(images == null || images.isEmpty())) {
                    contentCanvas.addSpace(3);
                    contentCanvas.addBitmaps(message.getImages());
                }
                contentCanvas.addSpace(3);
                CharSequence subject = message.getSubject();
                // A non-empty subject is prefixed in angle brackets with a trailing space.
                // Example: subject "Hi" and text "See you" print "<Hi> See you", while a null or
                // empty subject prints just the text.
                if (subject == null || subject.length() == 0) {
                    subjectPrefix = "";
                } else {
                    subjectPrefix = '<' + message.getSubject() + "> ";
                }

                ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, subjectPrefix + message.getText(), 14, 0, 0, 8, null);
                contentCanvas.addSpace(3);
                Context context = this.app;
                // Flag 21 gives date, year and time. The formatted value is passed as the format
                // argument of the message_date string resource, which wraps it.
                String text = context.getString(R.string.message_date, DateUtils.formatDateTime(context, message.getDate(), 21));
                Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                ContentSink.DefaultImpls.addIndentedText$default(contentCanvas, text, 11, 2, 0, 8, null);
            }
        }
    }

    @Override
    public AnalyticsLogger.PrintJob2.ContentInfo getContentInfo() {
        String strL = getSource();
        String strC = getFontSizeSetting().getValue();
        String strC2 = getOrientationSetting().getValue();
        String strC3 = getMarginSetting().getValue();
        String strC4 = getColumnsSetting().getValue();
        String strC5 = getContentAreaSetting().getValue();
        // Counts use the unsorted list. Example: conversations holding 4 and 6 messages report
        // conversations "2" and messages "10".
        List<ConversationList.Conversation> conversations = this.messagesData.getConversations();
        String strValueOf = String.valueOf(conversations.size());
        int messages = 0;
        Iterator<ConversationList.Conversation> it = conversations.iterator();
        while (it.hasNext()) {
            messages += it.next().getMessages().size();
        }
        return new AnalyticsLogger.PrintJob2.MessagesContent(strL, strC, strC2, strC3, strC4, strC5, strValueOf, String.valueOf(messages));
    }

    @Override
    public String getContentType() {
        return this.contentKey;
    }

    @Override
    public String getSettingsKey() {
        return this.defaultKey;
    }

    public static final class Companion {
        public /* synthetic */ Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }
    }

    /**
     * Orders conversations by companions using the comparator supplied at construction,
     * case-insensitive in buildContent.
     */
    public static final class ConversationsByCompanionAsc implements Comparator {

        final Comparator comparator;

        public ConversationsByCompanionAsc(Comparator comparator) {
            this.comparator = comparator;
        }

        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return this.comparator.compare(((ConversationList.Conversation) obj).getCompanions(), ((ConversationList.Conversation) obj2).getCompanions());
        }
    }

    /**
     * Passes the companions to the stored comparator in swapped order, which reverses it.
     */
    public static final class ConversationsByCompanionDesc implements Comparator {

        final Comparator comparator;

        public ConversationsByCompanionDesc(Comparator comparator) {
            this.comparator = comparator;
        }

        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return this.comparator.compare(((ConversationList.Conversation) obj2).getCompanions(), ((ConversationList.Conversation) obj).getCompanions());
        }
    }

    /**
     * Swaps its arguments, so later conversation dates come first.
     */
    public static final class ConversationsByDateNewerFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((ConversationList.Conversation) obj2).getDate(), ((ConversationList.Conversation) obj).getDate());
        }
    }

    /**
     * Compares conversation dates in natural order, so earlier dates come first.
     */
    public static final class ConversationsByDateOlderFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((ConversationList.Conversation) obj).getDate(), ((ConversationList.Conversation) obj2).getDate());
        }
    }

    /**
     * Swaps its arguments, so later message dates come first.
     */
    public static final class MessagesByDateNewerFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((ConversationList.Message) obj2).getDate(), ((ConversationList.Message) obj).getDate());
        }
    }

    /**
     * Compares message dates in natural order, so earlier dates come first.
     */
    public static final class MessagesByDateOlderFirst implements Comparator {
        @Override // java.util.Comparator
        public final int compare(Object obj, Object obj2) {
            return ComparisonsKt.compareValues(((ConversationList.Message) obj).getDate(), ((ConversationList.Message) obj2).getDate());
        }
    }
}
