package com.torrofen.printhand

import android.content.ContentUris
import android.net.Uri
import android.provider.Telephony
import com.torrofen.printhand.MessagesPickerActivity.Conversation
import com.torrofen.printhand.MessagesPickerActivity.MessagesViewModel
import app.conversations.ConversationList
import app.conversations.ConversationList.Conversation2
import app.conversations.ConversationList.Message
import java.io.File
import kotlinx.coroutines.CoroutineScope
import com.hammermill.premium.R.string as StringRes

/**
 * Builds one Conversation2 per selected conversation, in list order, and writes them all as JSON
 * to a new file in the external cache dir.
 */
class ExportMessagesCoroutine(
    private val viewModel: MessagesViewModel,
    private val conversations: List<Conversation>,
) {
    suspend operator fun invoke(scope: CoroutineScope): Uri {
        val cr = viewModel.app.contentResolver
        val conversationModels = mutableListOf<Conversation2>()
        for (conversation in conversations) {
            val title = conversation.companionsDisplayName
            val date = conversation.date
            val messageModels = mutableListOf<Message>()
            // One query per conversation returns both SMS and MMS rows; the discriminator column
            // tells which set of columns applies to each row.
            val cursor1 = cr.query(
                ContentUris.withAppendedId(MessagesPickerActivity.conversationsUri, conversation.id),
                arrayOf(
                    Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN,
                    Telephony.Sms.TYPE,
                    Telephony.Sms.ADDRESS,
                    Telephony.Sms.BODY,
                    Telephony.Sms.DATE,
                    Telephony.Mms._ID,
                    Telephony.Mms.MESSAGE_BOX,
                    Telephony.Mms.SUBJECT,
                    Telephony.Mms.SUBJECT_CHARSET,
                    Telephony.Mms.DATE,
                ),
                null,
                null,
                null
            )
            // A null cursor leaves the conversation with no messages, but it is still added to the
            // export below.
            cursor1?.use {
                // Per-conversation cache from address to display name, so findContact runs once
                // per distinct sender.
                val addresses = mutableMapOf<String, String>()
                // getColumnIndexOrThrow throws if the provider omits any requested column, which
                // aborts the whole export.
                val M_TRANSPORT_TYPE = cursor1.getColumnIndexOrThrow(Telephony.MmsSms.TYPE_DISCRIMINATOR_COLUMN)
                val M_TYPE = cursor1.getColumnIndexOrThrow(Telephony.Sms.TYPE)
                val M_ADDRESS = cursor1.getColumnIndexOrThrow(Telephony.Sms.ADDRESS)
                val M_BODY = cursor1.getColumnIndexOrThrow(Telephony.Sms.BODY)
                val M_DATE = cursor1.getColumnIndexOrThrow(Telephony.Sms.DATE)

                val M_ID = cursor1.getColumnIndexOrThrow(Telephony.Mms._ID)
                val MM_MESSAGE_BOX = cursor1.getColumnIndexOrThrow(Telephony.Mms.MESSAGE_BOX)
                val MM_SUBJECT = cursor1.getColumnIndexOrThrow(Telephony.Mms.SUBJECT)
                val MM_SUBJECT_CS = cursor1.getColumnIndexOrThrow(Telephony.Mms.SUBJECT_CHARSET)
                val MM_DATE = cursor1.getColumnIndexOrThrow(Telephony.Mms.DATE)

                while (cursor1.moveToNext()) {
                    // Rows whose discriminator is neither "sms" nor "mms" are skipped.
                    when (cursor1.getString(M_TRANSPORT_TYPE)) {
                        "sms" -> {
                            val date = cursor1.getLong(M_DATE)
                            // Only inbox messages get the sender's contact name; every other SMS
                            // type is labelled as outgoing.
                            val author = if (cursor1.getInt(M_TYPE) == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                                val address = cursor1.getString(M_ADDRESS)
                                addresses.getOrPut(address) {
                                    viewModel.run {
                                        findContact(cr, address).first
                                    }
                                }
                            } else {
                                viewModel.app.getString(StringRes.outgoing_author)
                            }
                            val body = cursor1.getString(M_BODY)
                            messageModels.add(Message(author, null, body, null, date))
                        }
                        "mms" -> {
                            // MMS dates are stored in seconds
                            val date = cursor1.getLong(MM_DATE) * 1000
                            val id = cursor1.getLong(M_ID)
                            val content = viewModel.run {
                                getMmsContent(cr, id)
                            }
                            val body = content.first
                            val attachments = content.second
                            // An incoming MMS whose address cannot be found gets the
                            // unresolved-author string instead of failing.
                            val author = if (cursor1.getInt(MM_MESSAGE_BOX) == Telephony.Mms.MESSAGE_BOX_INBOX) {
                                viewModel.run {
                                    getMessageAddress(cr, id)
                                }?.let {
                                    addresses.getOrPut(it) {
                                        viewModel.run {
                                            findContact(cr, it).first
                                        }
                                    }
                                } ?: viewModel.app.getString(StringRes.unresolved_author)
                            } else {
                                viewModel.app.getString(StringRes.outgoing_author)
                            }
                            // The subject is decoded with its stored charset; a null subject stays
                            // null.
                            val subject = cursor1.getString(MM_SUBJECT)?.let {
                                viewModel.run {
                                    decodeLatin1TextFor(it, cursor1.getInt(MM_SUBJECT_CS))
                                }
                            }
                            messageModels.add(Message(author, subject, body, attachments, date))
                        }
                    }
                }
            }
            // The conversation keeps its own date, not the date of its newest message.
            conversationModels.add(Conversation2(title, date, messageModels))
        }

        // The millisecond timestamp keeps repeated exports from overwriting each other.
        val file = File(viewModel.app.externalCacheDir, "messages_${System.currentTimeMillis()}.json")
        val uri = Uri.fromFile(file)
        // A null or unrecognised sort order falls back to newest first.
        ConversationList.serializer.save(
            ConversationList(
                when (viewModel.sortOrder.value) {
                    "date_older_first" -> ConversationList.SortOrder.DATE_OLDER_FIRST
                    "companion_name_asc" -> ConversationList.SortOrder.COMPANION_NAME_ASC
                    "companion_name_desc" -> ConversationList.SortOrder.COMPANION_NAME_DESC
                    else -> ConversationList.SortOrder.DATE_NEWER_FIRST
                },
                conversationModels
            ),
            uri
        )

        return uri
    }
}
