/*
 * Reads message threads from the threads content URI and appends one Conversation to the supplied
 * collection for each thread with at least one message. Each thread's space-separated recipient
 * ids are resolved to addresses through the canonical-address URIs. Each address is then passed to
 * viewModel.findContact, whose pair supplies a display name and an optional lookup key. Names are
 * joined, the first lookup key becomes a contact photo URI, and the snippet is decoded with its
 * stored charset.
 */
package com.torrofen.printhand

import app.analytics.AnalyticsLogger
import android.content.ContentResolver
import android.net.Uri
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.Telephony
import com.torrofen.printhand.MessagesPickerActivity.Conversation
import com.torrofen.printhand.MessagesPickerActivity.MessagesViewModel
import kotlinx.coroutines.CoroutineScope

class LoadConversationsCoroutine(
    private val viewModel: MessagesViewModel,
    private val conversations: MutableCollection<Conversation>,
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val cr = viewModel.app.contentResolver
        // A null cursor ends loading without adding anything.
        val cursor = cr.query(MessagesPickerActivity.threadsUri, arrayOf(
                Telephony.Threads._ID,
                Telephony.Threads.RECIPIENT_IDS,
                Telephony.Threads.SNIPPET,
                Telephony.Threads.SNIPPET_CHARSET,
                Telephony.Threads.MESSAGE_COUNT,
                Telephony.Threads.DATE,
            ), null, null, null) ?: return

        cursor.use {
            val M_ID = cursor.getColumnIndexOrThrow(Telephony.Threads._ID)
            val M_RECIPIENT_IDS = cursor.getColumnIndexOrThrow(Telephony.Threads.RECIPIENT_IDS)
            val M_SNIPPET = cursor.getColumnIndexOrThrow(Telephony.Threads.SNIPPET)
            val M_SNIPPET_CS = cursor.getColumnIndexOrThrow(Telephony.Threads.SNIPPET_CHARSET)
            val M_MESSAGE_COUNT = cursor.getColumnIndexOrThrow(Telephony.Threads.MESSAGE_COUNT)
            val M_DATE = cursor.getColumnIndexOrThrow(Telephony.Threads.DATE)

            while (cursor.moveToNext()) {
                val messageCount = cursor.getInt(M_MESSAGE_COUNT)
                // Threads that report zero or negative message counts are skipped.
                if (messageCount <= 0) continue

                // "12 15" becomes two lookups and "-1" ids are dropped; each id is tried as a path
                // segment on canonicalAddressUri, then as an _ID match on canonicalAddressesUri,
                // and ids with no address are dropped.
                val members = cursor.getString(M_RECIPIENT_IDS).split(" ").filter { it != "-1" }.mapNotNull {
                    (cr.queryFirstAddress(Uri.withAppendedPath(MessagesPickerActivity.canonicalAddressUri, it))
                        ?: cr.queryFirstAddress(MessagesPickerActivity.canonicalAddressesUri, "${BaseColumns._ID}=?", arrayOf(it)))
                }.map { queryPhone ->
                    viewModel.findContact(cr, queryPhone)
                }
                // The name joins the members' first values with ", ", and the photo URI is
                // CONTENT_LOOKUP_URI/key/Photo.CONTENT_DIRECTORY for the first non-null key, or
                // null if none.
                conversations.add(
                    Conversation(
                        cursor.getLong(M_ID),
                        members.joinToString { it.first },
                        members.asSequence()
                            .map { it.second }
                            .firstOrNull { it != null }
                            ?.let { key ->
                                ContactsContract.Contacts.CONTENT_LOOKUP_URI
                                    .let { Uri.withAppendedPath(it, key) }
                                    .let { Uri.withAppendedPath(it, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY) }
                            },
                        cursor.getString(M_SNIPPET)?.let {
                            // A null snippet stays null; otherwise the text and its charset column
                            // go to decodeLatin1TextFor.
                            viewModel.decodeLatin1TextFor(it, cursor.getInt(M_SNIPPET_CS))
                        },
                        messageCount,
                        cursor.getLong(M_DATE),
                    )
                )

            }
        }
    }

    /**
     * Returns the first row's ADDRESS, or null for no cursor, no rows or any exception; exceptions
     * are recorded, not thrown, so one failing lookup does not stop the thread loop.
     */
    private fun ContentResolver.queryFirstAddress(uri: Uri, selection: String? = null, selectionArgs: Array<String>? = null): String? {
        try {
            val cursor1 = query(uri, arrayOf(Telephony.CanonicalAddressesColumns.ADDRESS), selection, selectionArgs, null) ?: return null
            return cursor1.use {
                val M_ADDRESS = cursor1.getColumnIndex(Telephony.CanonicalAddressesColumns.ADDRESS)
                when (cursor1.moveToNext()) {
                    true -> cursor1.getString(M_ADDRESS)
                    else -> null
                }
            }
        } catch (e: Exception) {
            AnalyticsLogger.recordException(e)
            return null
        }
    }

}
