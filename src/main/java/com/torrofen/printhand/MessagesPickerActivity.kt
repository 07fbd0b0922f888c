/*
 * Lets the user pick SMS and MMS threads from the device's telephony provider and export them as
 * one JSON file, whose file URI is returned as the activity result. MessagesViewModel keeps the
 * screen state in LiveData, and the activity observes it in onCreate to redraw its containers, the
 * list and the progress overlay. onResume checks permissions, loadConversations reads threads off
 * the main thread, and MessagesViewAdapter.refresh sorts and filters them by the stored sort key
 * and search query. Tapping a row, or sharing a SelectionTracker selection from the action mode,
 * calls shareConversations; a COMPLETE state with a result sets RESULT_OK and finishes.
 */
package com.torrofen.printhand

import com.torrofen.printhand.ui.BaseActivity
import coil3.SingletonImageLoader
import com.hammermill.premium.R
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.app.SearchManager
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.BaseColumns
import android.provider.ContactsContract
import android.provider.Settings
import android.provider.Telephony
import android.text.format.DateUtils
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.view.ActionMode
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.core.view.forEach
import androidx.cursoradapter.widget.CursorAdapter
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.selection.ItemKeyProvider
import androidx.recyclerview.selection.SelectionPredicates
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.StorageStrategy
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsLogger
import app.conversations.ConversationList
import java.io.File
import util.getAppPreferences
import util.openCustomTab
import coil3.request.ImageRequest
import coil3.request.crossfade
import coil3.request.error
import coil3.request.fallback
import coil3.request.placeholder
import coil3.request.target
import coil3.request.transformations
import coil3.transform.CircleCropTransformation
import java.nio.charset.Charset
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Suppresses the lint warning for MessagesViewAdapter.refresh, which redraws the whole list with
 * notifyDataSetChanged after every sort, filter or data change.
 */
@SuppressLint("NotifyDataSetChanged")
class MessagesPickerActivity : BaseActivity() {

    companion object {
        /**
         * Checked together in onResume and requested together; if either one is missing, the
         * screen switches to PERMISSIONS_VIEW.
         */
        private val requiredPermissions = arrayOf(
            Manifest.permission.READ_SMS,
            Manifest.permission.READ_CONTACTS
        )

        /**
         * Thread list URI with the query parameter simple=true added; collectConversations reads
         * one row per thread from it.
         */
        private val threadsUri: Uri = Telephony.Threads.CONTENT_URI.buildUpon()
            .appendQueryParameter("simple", "true")
            .build()

        /**
         * collectConversations appends one numeric recipient id from a thread's RECIPIENT_IDS to
         * this URI to read that recipient's address row.
         */
        private val canonicalAddressUri: Uri = Uri.parse("content://mms-sms/canonical-address")
        private val canonicalAddressesUri: Uri = Uri.parse("content://mms-sms/canonical-addresses")
        /**
         * exportConversations appends a thread id to this URI to read every SMS and MMS row of
         * that thread through a single cursor.
         */
        private val conversationsUri: Uri = Telephony.MmsSms.CONTENT_CONVERSATIONS_URI
        /**
         * Base for single-part MMS URIs; readMmsContent appends a part _ID to it to open an image
         * part's stream. Q and later use the platform constant, older builds use the parsed
         * string.
         */
        private val partUri: Uri = run {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Telephony.Mms.Part.CONTENT_URI
            } else {
                Uri.parse("content://mms/part")
            }
        }

        private fun buildAddressUri(messageId: Long): Uri {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Telephony.Mms.Addr.getAddrUriForMessage(messageId.toString())
            } else {
                Telephony.Mms.CONTENT_URI.buildUpon()
                    .appendPath(messageId.toString())
                    .appendPath("addr")
                    .build()
            }
        }

        /**
         * Builds the URI listing all parts of one MMS message, in the same way as buildAddressUri
         * but ending in part.
         */
        private fun buildPartUri(messageId: Long): Uri {
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Telephony.Mms.Part.getPartUriForMessage(messageId.toString())
            } else {
                Telephony.Mms.CONTENT_URI.buildUpon()
                    .appendPath(messageId.toString())
                    .appendPath("part")
                    .build()
            }
        }
    }

    /**
     * Drives updateViewState: ACCESS_VIEW, PERMISSIONS_VIEW and CONVERSATIONS_FETCH each show
     * their own container, while CONVERSATIONS_VIEW hides all three so the list underneath is
     * visible.
     */
    enum class ViewState { ACCESS_VIEW, PERMISSIONS_VIEW, CONVERSATIONS_FETCH, CONVERSATIONS_VIEW }

    /**
     * Export progress: PROCESSING shows the blocking overlay, and COMPLETE makes the activity
     * finish if an export result exists.
     */
    enum class ProcessState { IDLE, PROCESSING, COMPLETE }

    /**
     * Launch contract for callers: the input is unused, and the output is the data URI of the
     * result intent, which is the exported JSON file.
     */
    class PickerContract :
        ActivityResultContract<Void?, Uri?>() {
        override fun createIntent(context: Context, input: Void?): Intent {
            return Intent(context, MessagesPickerActivity::class.java)
        }

        /**
         * The result code is not checked; a missing intent gives null, and otherwise whatever data
         * URI the intent carries is returned.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Uri? {
            return intent?.data
        }
    }

    /**
     * Holds everything that must outlive a configuration change: screen state, loaded threads,
     * sort key, search query and the export result. Content-provider work runs on Dispatchers.IO
     * inside viewModelScope, and the LiveData values are set back on the main thread after it
     * returns.
     */
    class MessagesViewModel(val app: Application) : AndroidViewModel(app) {

        /**
         * Intent carrying the exported file URI. shareConversations writes it and
         * updateProcessState reads it once processState turns COMPLETE; it is null after a failed
         * export.
         */
        var result: Intent? = null
        /**
         * Set by onPermissionsButtonClick just before requesting permissions; when true, a denial
         * does not redirect to the app's settings page.
         */
        var settingsRequested: Boolean = false
        /**
         * The starting state depends on the app-level isSmsPermissionMissing flag; onResume runs
         * its permission check and load only when the state isn't ACCESS_VIEW.
         */
        val viewState = MutableLiveData(
            if ((app as App).printHand.isSmsPermissionMissing)
                ViewState.ACCESS_VIEW
            else
                ViewState.CONVERSATIONS_VIEW
        )
        /**
         * Null until the first loadConversations finishes; onResume relies on that null to decide
         * whether to load.
         */
        val conversations = MutableLiveData<MutableList<Conversation>>()
        /**
         * Sort key string handled as companion_name_asc, companion_name_desc, date_newer_first or
         * date_older_first; onCreate seeds it from preferences.
         */
        val sortOrder = MutableLiveData<String>()
        /**
         * Null means no filter. The SearchView listeners and ACTION_SEARCH intents set it, and it
         * is cleared on collapse and on state restore.
         */
        val searchQuery = MutableLiveData<String?>()
        val processState = MutableLiveData(ProcessState.IDLE)

        /**
         * Reads every part of MMS message id and returns its text parts joined with newlines, plus
         * its decoded images. For example, two text parts "Hi" and "there" and one image give
         * ("Hi\nthere", [bitmap]). A null cursor or any exception yields ("", null); a message
         * with no usable parts yields ("", empty list).
         */
        private fun readMmsContent(contentResolver: ContentResolver, id: Long): Pair<String, List<Bitmap>?> {
            var textCursor: Cursor? = null
            try {
                textCursor = contentResolver.query(
                    buildPartUri(id),
                    arrayOf(
                        Telephony.Mms.Part._ID,
                        Telephony.Mms.Part.CONTENT_TYPE,
                        Telephony.Mms.Part.TEXT,
                        Telephony.Mms.Part.CHARSET,
                        Telephony.Mms.Part._DATA
                    ),
                    null,
                    null,
                    null
                )
                if (textCursor == null) {
                    return Pair("", null)
                }
                val texts = mutableListOf<String>()
                val images = mutableListOf<Bitmap>()
                val indexId = textCursor.getColumnIndex(Telephony.Mms.Part._ID)
                val indexContentType = textCursor.getColumnIndex(Telephony.Mms.Part.CONTENT_TYPE)
                val indexText = textCursor.getColumnIndex(Telephony.Mms.Part.TEXT)
                val indexCharset = textCursor.getColumnIndex(Telephony.Mms.Part.CHARSET)
                var contentType: String?
                while (textCursor.moveToNext()) {
                    // Rows without a content type are skipped, and parts whose type starts with
                    // neither text/ nor image/ are ignored.
                    contentType = textCursor.getString(indexContentType) ?: continue
                    if (contentType.startsWith("text/")) {
                        // A null text is skipped. The text column arrives as a String, so
                        // decodeTextPart turns it back into UTF-8 bytes and re-reads them in the
                        // part's charset.
                        val textValue = textCursor.getString(indexText) ?: continue
                        val cs = textCursor.getInt(indexCharset)
                        texts.add(decodeTextPart(textValue, cs))
                    } else if (contentType.startsWith("image/")) {
                        // Images are not in the cursor: each one is streamed from its own part URI
                        // and decoded with BitmapFactory, and a stream or bitmap that comes back
                        // null is dropped.
                        val partUri = ContentUris.withAppendedId(partUri, textCursor.getLong(indexId))
                        contentResolver.openInputStream(partUri)?.use {
                            BitmapFactory.decodeStream(it)?.let(images::add)
                        }
                    }
                }
                // On this path the images list may be empty but is never null.
                return Pair(texts.joinToString("\n"), images)
            } catch (e: Exception) {
                // Failures are logged and fall through to the ("", null) return below, after the
                // finally block closes the cursor.
                AnalyticsLogger.recordException(e)
            } finally {
                textCursor?.close()
            }
            return Pair("", null)
        }

        /**
         * Resolves an address to (display name, lookup key) through the contacts Data table. A
         * phone-type row matches when PHONE_NUMBERS_EQUAL treats data1 as equal to the address, so
         * different formattings of one number can match; an email-type row must match exactly. The
         * first matching row wins. With no row, a null cursor or an error, the address itself
         * comes back with a null key.
         */
        private fun queryContact(contentResolver: ContentResolver, address: String): Pair<String, String?> {
            var nameCursor: Cursor? = null
            try {
                nameCursor = contentResolver.query(
                    ContactsContract.Data.CONTENT_URI,
                    arrayOf(
                        ContactsContract.Data.DISPLAY_NAME,
                        ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY
                    ),
                    "(PHONE_NUMBERS_EQUAL(data1,?) AND mimetype=?) OR (data1=? AND mimetype=?)",
                    arrayOf(address,
                        ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        address,
                        ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE),
                    null
                )
                // With a null cursor the ?. call yields null rather than true, so control reaches
                // the fallback return.
                if (nameCursor?.moveToNext() == true) {
                    return Pair(
                        nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)),
                        nameCursor.getString(nameCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.LOOKUP_KEY))
                    )
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
            } finally {
                nameCursor?.close()
            }
            return Pair(address, null)
        }

        /**
         * Returns the address from the first address row of one MMS message whose TYPE is 137,
         * decoded with that row's charset. It returns null if there is no such row, the address is
         * null or the query fails.
         */
        private fun readMessageAddress(contentResolver: ContentResolver, id: Long): String? {
            var addressCursor: Cursor? = null
            try {
                addressCursor = contentResolver.query(
                    buildAddressUri(id),
                    arrayOf(Telephony.Mms.Addr.ADDRESS, Telephony.Mms.Addr.CHARSET),
                    Telephony.Mms.Addr.TYPE + "=?",
                    arrayOf("137"),
                    null
                )
                if (addressCursor == null) {
                    return null
                }
                if (addressCursor.moveToNext()) {
                    val addressIndex = addressCursor.getColumnIndex(Telephony.Mms.Addr.ADDRESS)
                    val charsetIndex = addressCursor.getColumnIndex(Telephony.Mms.Addr.CHARSET)
                    val address = addressCursor.getString(addressIndex)
                    val cs = addressCursor.getInt(charsetIndex)
                    // The address column comes back as a String; decodeLatin1Text treats its chars
                    // as ISO-8859-1 bytes and re-reads them in the row's charset.
                    return if (address != null) decodeLatin1Text(address, cs) else null
                }
            } catch (e: Exception) {
                AnalyticsLogger.recordException(e)
            } finally {
                addressCursor?.close()
            }
            return null
        }

        // Re-decodes the text with the charset given by its MIBenum value (0 means unknown)
        private fun decodeText(value: String, sourceCharset: Charset, charsetId: Int): String {
            // A charset id of 0 leaves the text unchanged; any other id takes the re-decode path
            // below.
            val cid = if (charsetId == 0) {
                null
            } else {
                charsetId
            }
            return if (cid != null) {
                // Example: "Ã©" encoded as ISO-8859-1 gives the bytes C3 A9; with an id other than
                // 3, 4 or 1015, those bytes are read as UTF-8 and yield "é".
                val bytes = value.toByteArray(sourceCharset)
                // Only three ids are mapped explicitly; every other non-zero id is read as UTF-8.
                val targetCharset = when (cid) {
                    3 -> Charsets.US_ASCII
                    4 -> Charsets.ISO_8859_1
                    1015 -> Charsets.UTF_16
                    else -> Charsets.UTF_8
                }
                String(bytes, targetCharset)
            } else {
                value
            }
        }

        /**
         * Used for values held as Latin-1 text: MMS address rows, MMS subjects and thread
         * snippets.
         */
        private fun decodeLatin1Text(value: String, charsetId: Int): String {
            return decodeText(value, Charsets.ISO_8859_1, charsetId)
        }

        /**
         * Used for MMS text parts, whose String is re-encoded as UTF-8 before it is re-decoded.
         */
        private fun decodeTextPart(value: String, charsetId: Int): String {
            return decodeText(value, Charsets.UTF_8, charsetId)
        }

        /**
         * Exports the given threads on Dispatchers.IO and publishes the outcome through result and
         * processState. PROCESSING is set first so the overlay blocks input. COMPLETE is set
         * whether or not the export succeeded, and updateProcessState finishes the activity only
         * when result is non-null.
         */
        fun shareConversations(conversations: List<Conversation>) {
            viewModelScope.launch {
                processState.value = ProcessState.PROCESSING
                try {
                    result = Intent().setData(withContext(Dispatchers.IO) {
                        exportConversations(conversations)
                    })
                } catch (e: CancellationException) {
                    // Cancellation is rethrown so viewModelScope can stop the coroutine; the
                    // COMPLETE update is then skipped.
                    throw e
                } catch (e: Exception) {
                    // Any other failure is logged and clears result, so the activity stays open
                    // with the overlay hidden.
                    AnalyticsLogger.recordException(e)
                    result = null
                }
                processState.value = ProcessState.COMPLETE
            }
        }

        /**
         * Builds one Conversation per selected conversation, in list order, and writes them all as
         * JSON to a new file in the external cache dir.
         */
        private fun exportConversations(conversations: List<Conversation>): Uri {
            val cr = app.contentResolver
            val conversationModels = mutableListOf<ConversationList.Conversation>()
            for (conversation in conversations) {
                val title = conversation.companionsDisplayName
                val date = conversation.date
                val messageModels = mutableListOf<ConversationList.Message>()
                // One cursor per thread mixes SMS and MMS rows. The projection lists columns of
                // both kinds, and each row is read according to its transport type. If the query
                // returns null, the thread is still exported with no messages.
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
                cursor1?.use {
                    // Per-conversation cache from address to display name, so queryContact runs once
                    // per distinct sender.
                    val addresses = mutableMapOf<String, String>()
                    // getColumnIndexOrThrow makes a missing column throw, which ends the whole
                    // export and lands in the catch block of shareConversations.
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
                        // Rows whose transport type is neither sms nor mms are skipped.
                        when (cursor1.getString(M_TRANSPORT_TYPE)) {
                            "sms" -> {
                                // SMS dates are used as stored, unlike those in the MMS branch
                                // below.
                                val date = cursor1.getLong(M_DATE)
                                // Only inbox SMS get a contact-resolved author; every other
                                // message type is labelled with the outgoing-author string.
                                val author = if (cursor1.getInt(M_TYPE) == Telephony.Sms.MESSAGE_TYPE_INBOX) {
                                    val address = cursor1.getString(M_ADDRESS)
                                    // The resolved name is cached per address. An unknown sender
                                    // caches its raw address, because queryContact falls back to
                                    // it.
                                    addresses.getOrPut(address) {
                                        queryContact(cr, address).first
                                    }
                                } else {
                                    app.getString(R.string.outgoing_author)
                                }
                                val body = cursor1.getString(M_BODY)
                                messageModels.add(ConversationList.Message(author, null, body, null, date))
                            }
                            "mms" -> {
                                // MMS dates are stored in seconds
                                val date = cursor1.getLong(MM_DATE) * 1000
                                // The MMS _ID keys the separate part and address lookups.
                                val id = cursor1.getLong(M_ID)
                                val content = readMmsContent(cr, id)
                                val body = content.first
                                val attachments = content.second
                                // Inbox MMS take their sender from readMessageAddress; if that
                                // returns null, the unresolved-author string is used instead.
                                val author = if (cursor1.getInt(MM_MESSAGE_BOX) == Telephony.Mms.MESSAGE_BOX_INBOX) {
                                    readMessageAddress(cr, id)?.let {
                                        addresses.getOrPut(it) {
                                            queryContact(cr, it).first
                                        }
                                    } ?: app.getString(R.string.unresolved_author)
                                } else {
                                    app.getString(R.string.outgoing_author)
                                }
                                // Subjects are optional; when present, they are decoded as Latin-1
                                // with the row's subject charset.
                                val subject = cursor1.getString(MM_SUBJECT)?.let {
                                    decodeLatin1Text(it, cursor1.getInt(MM_SUBJECT_CS))
                                }
                                messageModels.add(ConversationList.Message(author, subject, body, attachments, date))
                            }
                        }
                    }
                }
                // The title and date come from the list entry, not from the messages read above.
                conversationModels.add(ConversationList.Conversation(title, date, messageModels))
            }

            // A timestamped file name keeps each export separate; Uri.fromFile gives a file: URI,
            // which is what the activity result carries.
            val file = File(app.externalCacheDir, "messages_${System.currentTimeMillis()}.json")
            val uri = Uri.fromFile(file)
            // The sort key is passed into the serialized list, with a null or unknown key mapped
            // to DATE_NEWER_FIRST; the conversations keep the order they were passed in.
            ConversationList.SERIALIZER.save(
                ConversationList(
                    when (sortOrder.value) {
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

        /**
         * Appends one Conversation per thread row to runtime, which is filled in place, so rows
         * added before an exception stay in the list. Each thread's RECIPIENT_IDS is split on
         * spaces and tokens that are not numbers are dropped. Each id becomes an address through
         * the canonical-address URI and a name through queryContact. Example: ids "3 7" whose
         * contacts are named X and Y produce the display name "X, Y".
         */
        private fun collectConversations(viewModel: MessagesViewModel, runtime: MutableList<Conversation>) {
            val contentResolver = viewModel.app.contentResolver
            var threadsCursor: Cursor? = null

            try {
                threadsCursor = contentResolver.query(
                    threadsUri,
                    arrayOf(
                        BaseColumns._ID,
                        Telephony.ThreadsColumns.DATE,
                        Telephony.ThreadsColumns.SNIPPET,
                        Telephony.ThreadsColumns.SNIPPET_CHARSET,
                        Telephony.ThreadsColumns.MESSAGE_COUNT,
                        Telephony.ThreadsColumns.RECIPIENT_IDS
                    ),
                    null,
                    null,
                    null
                )
                if (threadsCursor == null) {
                    return
                }
                val indexId = threadsCursor.getColumnIndex(BaseColumns._ID)
                val indexDate = threadsCursor.getColumnIndex(Telephony.ThreadsColumns.DATE)
                val indexSnippet = threadsCursor.getColumnIndex(Telephony.ThreadsColumns.SNIPPET)
                val indexSnippetCharset = threadsCursor.getColumnIndex(Telephony.ThreadsColumns.SNIPPET_CHARSET)
                val indexCount = threadsCursor.getColumnIndex(Telephony.ThreadsColumns.MESSAGE_COUNT)
                val indexRecipients = threadsCursor.getColumnIndex(Telephony.ThreadsColumns.RECIPIENT_IDS)
                while (threadsCursor.moveToNext()) {
                    val threadId = threadsCursor.getLong(indexId)
                    val date = threadsCursor.getLong(indexDate)
                    val snippet = threadsCursor.getString(indexSnippet)
                    val snippetCharset = threadsCursor.getInt(indexSnippetCharset)
                    val messagesCount = threadsCursor.getInt(indexCount)
                    // Null recipient ids become an empty string, which gives no recipients and an
                    // empty display name.
                    val recipientIds = threadsCursor.getString(indexRecipients).orEmpty()
                    val companionDisplayName = StringBuilder()
                    var companionPhotoUri: Uri? = null
                    for (recipientId in recipientIds.split(" ").mapNotNull { it.toLongOrNull() }) {
                        val address = contentResolver.query(
                            ContentUris.withAppendedId(canonicalAddressUri, recipientId),
                            arrayOf(Telephony.CanonicalAddressesColumns.ADDRESS),
                            null,
                            null,
                            null
                        )?.use {
                            // The address is the first column of the first row; no row, a null
                            // value or a null cursor skips this recipient.
                            if (it.moveToNext()) it.getString(0) else null
                        } ?: continue
                        val contact = queryContact(contentResolver, address)
                        if (companionDisplayName.isNotEmpty()) {
                            companionDisplayName.append(", ")
                        }
                        companionDisplayName.append(contact.first)
                        val lookupKey = contact.second
                        // The photo comes from the first recipient that has a contacts lookup key;
                        // later recipients don't replace it.
                        if (companionPhotoUri == null && lookupKey != null) {
                            companionPhotoUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookupKey)
                        }
                    }
                    // The snippet is decoded like the other Latin-1 fields; a null snippet stays
                    // null.
                    runtime.add(
                        Conversation(
                            threadId,
                            companionDisplayName.toString(),
                            companionPhotoUri,
                            snippet?.let { decodeLatin1Text(it, snippetCharset) },
                            messagesCount,
                            date
                        )
                    )
                }
            } catch (e: Exception) {
                // Failures are only logged, and the caller then publishes whatever was collected
                // before them.
                AnalyticsLogger.recordException(e)
            } finally {
                threadsCursor?.close()
            }
        }

        /**
         * Shows the fetch spinner, reads threads off the main thread, then posts the list and
         * returns to CONVERSATIONS_VIEW. conversations becomes non-null even if nothing was read,
         * so onResume does not load again.
         */
        fun loadConversations() {
            viewModelScope.launch {
                viewState.value = ViewState.CONVERSATIONS_FETCH
                val list = mutableListOf<Conversation>()
                withContext(Dispatchers.IO) {
                    collectConversations(this@MessagesViewModel, list)
                }
                conversations.value = list
                viewState.value = ViewState.CONVERSATIONS_VIEW
            }
        }
    }

    /**
     * One row of the picker. id is the thread id and also the SelectionTracker key; date is
     * formatted by DateUtils in bind and copied into the export.
     */
    data class Conversation(
        val id: Long,
        val companionsDisplayName: String,
        val companionsPhotoUri: Uri?,
        val snippet: String?,
        val messagesCount: Int,
        val date: Long
    )

    /**
     * Handles the permission dialog result, where an empty result map counts as granted. On
     * denial, the screen shows PERMISSIONS_VIEW. Unless settingsRequested is set, the app details
     * settings page then opens when no permission in the list asks for a rationale any more.
     */
    private val permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        val hasPermissions = it.isEmpty() || it.values.all { it }
        viewModel.viewState.value = if (hasPermissions) {
            ViewState.CONVERSATIONS_VIEW
        } else {
            ViewState.PERMISSIONS_VIEW
        }
        if (!hasPermissions && !viewModel.settingsRequested) {
            val shouldShowRationale = requiredPermissions.any { permission ->
                ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    permission
                )
            }
            if (!shouldShowRationale) {
                startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts(
                            "package",
                            packageName, null
                        )
                    )
                )
            }
        }
    }

    /**
     * Search-suggestion provider for this screen; its authority comes from a string resource and
     * storage is handled by BaseSuggestionsProvider.
     */
    class MessagesSearchSuggestionsProvider : BaseSuggestionsProvider() {
        companion object {
            /**
             * Returns null only for a null context; the !! calls below assume a context is
             * present.
             */
            fun getSearchAuthority(context: Context?): String? =
                context?.getString(R.string.authority_messages_search)

            /**
             * Called from onNewIntent for each ACTION_SEARCH query.
             */
            fun saveSearchQuery(context: Context, query: String) {
                BaseSuggestionsProvider.saveQuery(context, getSearchAuthority(context)!!, query)
            }
        }

        override fun onCreate(): Boolean {
            setupSuggestions(getSearchAuthority(context)!!)
            return super.onCreate()
        }
    }

    /**
     * Each container is visible only in its own state; the list itself is not toggled here.
     */
    private fun updateViewState(viewState: ViewState) {
        accessContainer.visibility = if (viewState == ViewState.ACCESS_VIEW) {
            View.VISIBLE
        } else {
            View.GONE
        }
        fetchView.visibility = if (viewState == ViewState.CONVERSATIONS_FETCH) {
            View.VISIBLE
        } else {
            View.GONE
        }
        permissionsContainer.visibility = if (viewState == ViewState.PERMISSIONS_VIEW) {
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    /**
     * Hides the overlay for IDLE and COMPLETE. On COMPLETE with a non-null result, the intent is
     * returned with RESULT_OK and the activity closes; with a null result, the activity stays
     * open.
     */
    private fun updateProcessState(processState: ProcessState) {
        processingView.visibility = if (processState == ProcessState.PROCESSING) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (processState == ProcessState.COMPLETE && viewModel.result != null) {
            setResult(Activity.RESULT_OK, viewModel.result)
            finish()
        }
    }

    /**
     * The three LiveData observers ignore their argument, because refresh reads conversations,
     * sortOrder and searchQuery directly. A change in any one of them re-derives the whole list.
     */
    private fun onConversationsChanged(conversations: MutableList<Conversation>) {
        adapter.refresh()
    }

    private fun onSortOrderChanged(sortOrder: String) {
        adapter.refresh()
    }

    private fun onSearchQueryChanged(searchQuery: String?) {
        adapter.refresh()
    }

    // Consumes clicks so they do not reach the views underneath
    private fun onContentLockerClick(view: View) {

    }

    /**
     * Shows contentLocker over the content while the search field has focus. firstTime is shared
     * with MessagesQueryListener, which clears it on any text change, and this method sets it
     * again after every focus change. While it is set, a focus change collapses the search item
     * when no query is stored, or puts the stored query back into the field without submitting it.
     */
    private fun onSearchFocusChanged(
        firstTime: BooleanArray,
        searchMenu: MenuItem,
        searchView: SearchView,
        view: View,
        hasFocus: Boolean
    ) {
        contentLocker.visibility = if (hasFocus) {
            View.VISIBLE
        } else {
            View.GONE
        }
        if (firstTime[0]) {
            if (viewModel.searchQuery.value == null) {
                searchMenu.collapseActionView()
            } else {
                searchView.setQuery(viewModel.searchQuery.value, false)
            }
        }
        firstTime[0] = true
    }

    /**
     * Maps a touch to the row under it for SelectionTracker. The key is the bound thread id; with
     * no child under the touch it returns null, and an unbound holder gives a null key.
     */
    private class MessagesItemLookup(private val recyclerView: RecyclerView) : ItemDetailsLookup<Long>() {
        override fun getItemDetails(event: MotionEvent): ItemDetailsLookup.ItemDetails<Long>? {
            recyclerView.findChildViewUnder(event.x, event.y)?.also {
                return object : ItemDetailsLookup.ItemDetails<Long>() {
                    override fun getPosition(): Int {
                        return recyclerView.getChildAdapterPosition(it)
                    }

                    override fun getSelectionKey(): Long? {
                        return (recyclerView.getChildViewHolder(it) as ConversationViewHolder).getConversation()?.id
                    }
                }
            }
            return null
        }
    }

    /**
     * Declared inner so it can use the activity's inflater, viewModel, thumbnailSize and
     * getString. Tapping the row shares that one thread at once, while tapping the photo or the
     * selection frame toggles its selection instead.
     */
    private inner class ConversationViewHolder(
        parent: ViewGroup,
        private val tracker: SelectionTracker<Long>
    ) : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.list_item_messages_picker, parent, false)) {
        private val titleView: TextView
        private val snippetView: TextView
        private val dateView: TextView
        private val photoView: ImageView
        private val checkIcon: View
        private val activatedFrame: View
        private var conversation: Conversation? = null

        /**
         * Toggles the bound thread's id in the tracker; the tracker's observer then starts or ends
         * the action mode.
         */
        private fun onCheckClick(holder: ConversationViewHolder, view: View) {
            val cur = holder.conversation ?: return
            if (holder.tracker.isSelected(cur.id)) {
                holder.tracker.deselect(cur.id)
            } else {
                holder.tracker.select(cur.id)
            }
        }

        /**
         * Starts an export of just this thread, without going through the selection.
         */
        private fun onItemClick(holder: ConversationViewHolder, activity: MessagesPickerActivity, view: View) {
            holder.conversation?.also { viewModel.shareConversations(listOf(it)) }
        }

        /**
         * A null conversation is stored but leaves the views showing their previous contents.
         */
        fun bind(conversation: Conversation?) {
            this.conversation = conversation
            if (conversation != null) {
                titleView.text = conversation.companionsDisplayName
                snippetView.text = conversation.snippet
                // The summary string gets the message count and the date, formatted with year,
                // date and time shown.
                dateView.text = getString(
                    R.string.messages_conversation_summary, conversation.messagesCount,
                    DateUtils.formatDateTime(
                        this@MessagesPickerActivity, conversation.date, DateUtils.FORMAT_SHOW_YEAR
                                or DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME
                    )
                )
                // The photo is loaded with Coil at thumbnailSize and cropped to a circle; the
                // contact icon covers loading, errors and a null photo URI.
                val imageLoader = SingletonImageLoader.get(photoView.context)
                val request = ImageRequest.Builder(photoView.context).data(conversation.companionsPhotoUri).target(photoView)
                request.placeholder(R.drawable.ic_contact)
                request.error(R.drawable.ic_contact)
                request.fallback(R.drawable.ic_contact)
                request.size(thumbnailSize)
                request.transformations(CircleCropTransformation())
                request.crossfade(true)
                imageLoader.enqueue(request.build())
                // The check icon and activated frame are set from the tracker on every bind.
                val isSelected = tracker.isSelected(conversation.id)
                checkIcon.visibility = if (!isSelected) {
                    View.GONE
                } else {
                    View.VISIBLE
                }
                activatedFrame.isActivated = isSelected
            }
        }

        fun getConversation(): Conversation? {
            return conversation
        }

        init {
            itemView.setOnClickListener { view -> onItemClick(this@ConversationViewHolder, this@MessagesPickerActivity, view) }
            val onClickListener = View.OnClickListener { view -> onCheckClick(this@ConversationViewHolder, view) }
            photoView = itemView.findViewById(R.id.thumb)
            photoView.setOnClickListener(onClickListener)
            checkIcon = itemView.findViewById(R.id.checkIcon)
            activatedFrame = itemView.findViewById(R.id.selectedFrame)
            activatedFrame.setOnClickListener(onClickListener)
            titleView = itemView.findViewById(R.id.title)
            snippetView = itemView.findViewById(R.id.body)
            dateView = itemView.findViewById(R.id.date)
        }
    }

    /**
     * Holds the visible list derived from the ViewModel. items is also read by the key provider,
     * share and select all, so those see only threads that pass the current filter.
     */
    private inner class MessagesViewAdapter : RecyclerView.Adapter<ConversationViewHolder>() {
        val items = mutableListOf<Conversation>()

        /**
         * Rebuilds items from scratch: copy, sort by the sort key, filter by the query, then
         * redraw all rows. Sorting runs before filtering, and retainAll keeps the sorted order. A
         * null or unknown sort key leaves the provider's order.
         */
        fun refresh() {
            items.clear()
            viewModel.conversations.value?.also {
                items.addAll(it)
            }
            val sortOrder = viewModel.sortOrder.value
            if (sortOrder != null) {
                // Name orders compare display names case-insensitively; date orders compare the
                // raw date values.
                when (sortOrder) {
                    "companion_name_asc" -> items.sortWith(
                        Comparator { lhs, rhs ->
                            String.CASE_INSENSITIVE_ORDER.compare(
                                lhs.companionsDisplayName,
                                rhs.companionsDisplayName
                            )
                        })
                    "date_newer_first" -> {
                        // The size guard only skips sorting for zero or one item.
                        if (items.size > 1) {
                            items.sortWith(
                                Comparator { lhs, rhs ->
                                    rhs.date.compareTo(lhs.date)
                                })
                        }
                    }
                    "companion_name_desc" -> items.sortWith(
                        Comparator { lhs, rhs ->
                            String.CASE_INSENSITIVE_ORDER.compare(
                                rhs.companionsDisplayName,
                                lhs.companionsDisplayName
                            )
                        })
                    "date_older_first" -> {
                        if (items.size > 1) {
                            items.sortWith(
                                Comparator { lhs, rhs ->
                                    lhs.date.compareTo(rhs.date)
                                })
                        }
                    }
                }
            }
            // The query is split on single spaces, and each piece must appear in the display name,
            // ignoring case. Example: "an ob" keeps a thread named "Ann, Bob" but drops "Ann,
            // Tom". An empty query splits into one empty piece, which every name contains, so all
            // threads stay.
            viewModel.searchQuery.value?.also { query ->
                val quantifiers = query.split(" ")
                items.retainAll { item -> matches(quantifiers, item) }
            }
            notifyDataSetChanged()
        }

        /**
         * Returns false at the first piece missing from the name; an empty list or a null item
         * passes.
         */
        private fun matches(quantifiers: List<String?>, item: Conversation?): Boolean {
            if (quantifiers.isEmpty()) {
                return true
            } else {
                for (quantifier in quantifiers) {
                    if (item?.companionsDisplayName?.contains(quantifier!!, true) == false) {
                        return false
                    }
                }
            }
            return true
        }

        /**
         * Every holder shares the activity's tracker.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ConversationViewHolder {
            return ConversationViewHolder(parent, tracker)
        }

        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: ConversationViewHolder, position: Int) {
            holder.bind(items[position])
        }
    }

    /**
     * A tapped suggestion fills the search field with its query text without submitting it; a
     * suggestion selected by keyboard is consumed and does nothing.
     */
    private inner class MessagesSuggestionListener(
        private val searchView: SearchView,
        private val query: BooleanArray
    ) : SearchView.OnSuggestionListener {
        override fun onSuggestionSelect(position: Int): Boolean {
            return true
        }

        override fun onSuggestionClick(position: Int): Boolean {
            searchView.setQuery(
                (searchView.suggestionsAdapter as CursorAdapter).getCursor().run {
                    moveToPosition(position)
                    getString(getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY))
                }, false
            )
            return true
        }
    }

    /**
     * Text changes clear the shared firstTime flag, and clearing the field while it lacks focus
     * removes the filter. Submitting sets the filter; returning true tells SearchView that the
     * submit has been handled.
     */
    private inner class MessagesQueryListener(
        private val query: BooleanArray,
        private val searchView: SearchView
    ) : SearchView.OnQueryTextListener {
        override fun onQueryTextChange(newText: String): Boolean {
            query[0] = false
            if (newText.isEmpty() && !searchView.hasFocus()) {
                viewModel.searchQuery.value = null
            }
            return true
        }

        override fun onQueryTextSubmit(query: String?): Boolean {
            viewModel.searchQuery.value = query
            return true
        }
    }

    /**
     * Lazy so that findViewById runs only after setContentView in onCreate.
     */
    private val accessContainer: ViewGroup by lazy { findViewById(R.id.accessContainer) }
    private val fetchView: View by lazy { findViewById(R.id.accessLoading) }
    private val permissionsContainer: ViewGroup by lazy { findViewById(R.id.permissionsContainer) }

    /**
     * The first access also attaches the cancel button's click handler.
     */
    private val processingView: View by lazy {
        findViewById<View>(R.id.cancel).setOnClickListener(::onCancelClick)
        findViewById(R.id.processing)
    }

    /**
     * The first access attaches the click handler that takes taps while the search field has
     * focus.
     */
    private val contentLocker: View by lazy {
        findViewById<View>(R.id.contentLocker).apply {
            setOnClickListener(::onContentLockerClick)
        }
    }

    /**
     * Built in onCreate; it must exist before any holder is created and before
     * onRestoreInstanceState or onSaveInstanceState runs.
     */
    private lateinit var tracker: SelectionTracker<Long>

    /**
     * Scoped to this activity, so the same instance comes back after a configuration change,
     * together with its state and any running coroutine.
     */
    private val viewModel: MessagesViewModel by lazy {
        ViewModelProvider(this)[MessagesViewModel::class.java]
    }

    /**
     * Created with the activity; its refresh reads viewModel, which resolves lazily on first use.
     */
    private val adapter: MessagesViewAdapter = MessagesViewAdapter()

    private val appPreferences by lazy { getAppPreferences(this) }

    /**
     * 40 dp in pixels, for example 80 at density 2.0 or 105 at 2.625; used as the Coil request
     * size.
     */
    private val thumbnailSize: Int by lazy {
        (resources.displayMetrics.density * 40.0f).toInt()
    }

    /**
     * Non-null while the selection action mode is shown; the selection observer uses it to avoid
     * starting a second mode.
     */
    private var actionMode: ActionMode? = null

    /**
     * Contextual toolbar shown during multi-selection. Share exports the selected threads that are
     * in adapter.items and closes the mode, which clears the selection. Select all marks every
     * visible thread, and other items, such as the sort entries, go to onOptionsItemSelected.
     */
    private val actionModeCallback = object : ActionMode.Callback {
        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.ctx_share -> {
                    viewModel.shareConversations(adapter.items.filter { tracker.isSelected(it.id) })
                    mode.finish()
                }
                R.id.ctx_select_all -> {
                    tracker.setItemsSelected(adapter.items.map { it.id }, true)
                }
                else -> onOptionsItemSelected(item)
            }
            return true
        }

        // Merges the actions menu with the sort menu and removes search; only share stays on the
        // bar, with everything else in the overflow.
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            mode.menuInflater?.inflate(R.menu.toolbar_actions, menu)
            mode.menuInflater?.inflate(R.menu.toolbar_sort_by, menu)
            menu.removeItem(R.id.ctx_search)
            menu.forEach {
                it.setShowAsAction(
                    if (it.itemId == R.id.ctx_share) {
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    } else {
                        MenuItem.SHOW_AS_ACTION_NEVER
                    }
                )
            }
            return true
        }

        // Reuses the activity's menu preparation so the current sort entry is checked.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            onPrepareOptionsMenu(menu)
            return true
        }

        // Ending the mode, whether by share, by back or by an empty selection, clears the
        // selection and lets a new mode start later.
        override fun onDestroyActionMode(mode: ActionMode?) {
            tracker.clearSelection()
            actionMode = null
        }
    }

    /**
     * The order matters here. The layout and adapter are set before the tracker is built over the
     * RecyclerView, and the sort key is seeded before the observers attach. Observing delivers the
     * current values, so the first refresh and view-state update happen here.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_messages_picker)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        BaseActivity.applyAppBarInsets(findViewById(R.id.paddingView))
        val recyclerView = findViewById<RecyclerView>(R.id.cards)
        BaseActivity.applyContentInsets(recyclerView)
        recyclerView.layoutManager =
            GridLayoutManager(this, recyclerView.resources.getInteger(R.integer.smsPickerGridSpanCount))
        recyclerView.adapter = this@MessagesPickerActivity.adapter
        // Mapped key provider: a position maps to an id through adapter.items, and an id maps back
        // to a position by a linear search that returns -1 when the id is filtered out or gone.
        // The selection id names the saved-state entry.
        tracker = SelectionTracker.Builder(
            "messages_selection", recyclerView, object : ItemKeyProvider<Long>(ItemKeyProvider.SCOPE_MAPPED) {
                override fun getKey(position: Int): Long {
                    return adapter.items[position].id
                }

                override fun getPosition(key: Long): Int {
                    for ((index, value) in adapter.items.withIndex()) {
                        if (value.id == key) {
                            return index
                        }
                    }
                    return -1
                }
            },
            MessagesItemLookup(recyclerView),
            StorageStrategy.createLongStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build()
        // Any selection change opens the action mode if none is open. The mode's title shows the
        // selected count, and an empty selection closes it.
        tracker.addObserver(object : SelectionTracker.SelectionObserver<Long>() {
            override fun onSelectionChanged() {
                super.onSelectionChanged()
                if (actionMode == null) {
                    actionMode = startSupportActionMode(actionModeCallback)
                }
                if (tracker.hasSelection()) {
                    actionMode?.title = getString(R.string.smsPickerSelectedTitle, tracker.selection.size())
                } else {
                    actionMode?.finish()
                }
            }
        })
        BaseActivity.applyContentInsets(accessContainer)
        accessContainer.findViewById<Button>(R.id.help).setOnClickListener { v ->
            openHelpPage(this, v)
        }
        BaseActivity.applyContentInsets(permissionsContainer)
        permissionsContainer.findViewById<Button>(R.id.permission).setOnClickListener { v ->
            onPermissionsButtonClick(
                this,
                v
            )
        }
        // The sort key is persisted under messages_picker_sort_by, with date_newer_first as the
        // default.
        viewModel.sortOrder.value = appPreferences.getString(
            "messages_picker_sort_by",
            "date_newer_first"
        )
        viewModel.viewState.observe(this) { updateViewState(it) }
        viewModel.conversations.observe(this, ::onConversationsChanged)
        viewModel.sortOrder.observe(this, ::onSortOrderChanged)
        viewModel.searchQuery.observe(this, ::onSearchQueryChanged)
        viewModel.processState.observe(this) { updateProcessState(it) }
    }

    /**
     * Opens the help-page string in a custom tab.
     */
    private fun openHelpPage(activity: MessagesPickerActivity, view: View) {
        activity.openCustomTab(activity.getString(R.string.sms_help_page).toUri())
    }

    /**
     * Records whether a rationale was due before asking; if so, a later denial does not open
     * settings. The launcher's callback then sets the view state.
     */
    private fun onPermissionsButtonClick(activity: MessagesPickerActivity, view: View) {
        val hasRejected = requiredPermissions.any { permission ->
            ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        }
        activity.viewModel.settingsRequested = hasRejected
        activity.permissionLauncher.launch(requiredPermissions)
    }

    // Consumes clicks so they do not reach the views underneath
    private fun onCancelClick(view: View) {

    }

    /**
     * Wires the search item's SearchView with query refinement, this activity's searchable info
     * and the suggestion, query and focus listeners, all sharing one firstTime array. Collapsing
     * the item clears the filter.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.toolbar_sort_by, menu)
        menu.findItem(R.id.ctx_search)?.apply {
            val searchView = actionView as SearchView
            val firstTime = booleanArrayOf(true)
            searchView.setQueryRefinementEnabled(true)
            searchView.setSearchableInfo(
                ContextCompat.getSystemService(this@MessagesPickerActivity, SearchManager::class.java)
                    ?.getSearchableInfo(componentName)
            )
            searchView.setOnSuggestionListener(MessagesSuggestionListener(searchView, firstTime))
            searchView.setOnQueryTextListener(MessagesQueryListener(firstTime, searchView))
            searchView.setOnQueryTextFocusChangeListener { v, hasFocus ->
                onSearchFocusChanged(firstTime, this, searchView, v, hasFocus)
            }
            setOnActionExpandListener(object : MenuItem.OnActionExpandListener {
                override fun onMenuItemActionExpand(item: MenuItem): Boolean {
                    return true
                }

                override fun onMenuItemActionCollapse(item: MenuItem): Boolean {
                    viewModel.searchQuery.value = null
                    return true
                }
            })
        }
        return true
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (Intent.ACTION_SEARCH == intent.action) {
            // A missing query becomes an empty string, which matches every thread once applied.
            val query = intent.getStringExtra(SearchManager.QUERY) ?: ""
            MessagesSearchSuggestionsProvider.saveSearchQuery(application, query)
            viewModel.searchQuery.value = query
        }
    }

    /**
     * Maps the four sort entries to their keys, stores the key in the ViewModel and in
     * preferences, and checks the entry; other items go to the superclass. The action mode also
     * sends its sort entries here.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val sortValue = when (item.itemId) {
            R.id.ctx_sort_name_asc -> "companion_name_asc"
            R.id.ctx_sort_name_desc -> "companion_name_desc"
            R.id.ctx_sort_date_newer_first -> "date_newer_first"
            R.id.ctx_sort_date_older_first -> "date_older_first"
            else -> null
        }
        if (sortValue != null) {
            viewModel.sortOrder.value = sortValue
            appPreferences.edit().putString("messages_picker_sort_by", sortValue).apply()
            item.setChecked(true)
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Checks the entry for the current key; an unknown key looks up id 0.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val menuId = when (viewModel.sortOrder.value) {
            "companion_name_asc" -> R.id.ctx_sort_name_asc
            "companion_name_desc" -> R.id.ctx_sort_name_desc
            "date_newer_first" -> R.id.ctx_sort_date_newer_first
            "date_older_first" -> R.id.ctx_sort_date_older_first
            else -> 0
        }
        menu.findItem(menuId)?.setChecked(true)
        return super.onPrepareOptionsMenu(menu)
    }

    /**
     * The selection is restored only when no search filter is active; the filter is then dropped,
     * so the list comes back unfiltered after recreation.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        if (viewModel.searchQuery.value == null) {
            tracker.onRestoreInstanceState(savedInstanceState)
        }
        viewModel.searchQuery.value = null
    }

    /**
     * Skipped in ACCESS_VIEW. Otherwise, any missing permission shows PERMISSIONS_VIEW, and with
     * all permissions granted the threads load once, unless a fetch is running or a list already
     * exists. Coming back from the settings page also runs this check.
     */
    override fun onResume() {
        super.onResume()
        if (viewModel.viewState.value != ViewState.ACCESS_VIEW) {
            for (element in requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this, element) != PackageManager.PERMISSION_GRANTED) {
                    viewModel.viewState.value = ViewState.PERMISSIONS_VIEW
                    return
                }
            }
            if (viewModel.viewState.value != ViewState.CONVERSATIONS_FETCH && viewModel.conversations.value == null) {
                viewModel.loadConversations()
            }
        }
    }

    /**
     * Saves the selection under the tracker's id so that onRestoreInstanceState can bring it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        tracker.onSaveInstanceState(outState)
    }

}
