package com.torrofen.printhand

import com.hammermill.premium.R
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.view.ActionMode
import androidx.recyclerview.selection.SelectionTracker
import androidx.recyclerview.selection.ItemDetailsLookup
import androidx.recyclerview.widget.RecyclerView
import android.content.Intent
import android.net.Uri
import app.analytics.AnalyticsLogger
import app.conversations.SenderMessageList
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

class GmailPickerActivity {

    class GmailViewModel {

        private fun labelOrder(id: String): Int {
            // Rank used only for sorting the label list; the empty id is the ALL entry added by
            // fetchLabels, placed between DRAFT and TRASH.
            return when (id) {
                "INBOX" -> 1
                "UNREAD" -> 2
                "STARRED" -> 3
                "IMPORTANT" -> 4
                "SENT" -> 5
                "DRAFT" -> 6
                "" -> 7
                "TRASH" -> 8
                "SPAM" -> 9
                "CATEGORY_PERSONAL" -> 10
                "CATEGORY_SOCIAL" -> 11
                "CATEGORY_PROMOTIONS" -> 12
                "CATEGORY_UPDATES" -> 13
                "CATEGORY_FORUMS" -> 14
                else -> 1000
            }
        }

        private suspend fun fetchLabels(list: MutableList<LabelItem>) {
            // Retry loop: a 401 followed by a successful refreshAccessToken() sends the same
            // request again. A failed refresh, an HTTP error or a parse error ends the loop after
            // recording the exception, leaving list as it was at that point.
            do {
                var isRefreshToken = false
                try {
                    val url = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                        .addPathSegment("labels")
                        .addQueryParameter("fields", "labels(id,name)")
                        .build()
                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer ${clientId}")
                        .get()
                        .build()
                    clientValue.newCall(request).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val text = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(text)
                            val labels = json.optJSONArray("labels")
                            if (labels != null) {
                                for (i in 0 until labels.length()) {
                                    val labelJson = labels.optJSONObject(i) ?: continue
                                    val id = labelJson.optString("id")
                                    val name = labelJson.optString("name")
                                    // The CHAT label is dropped from the picker.
                                    if (id != "CHAT") {
                                        list.add(LabelItem(id, name))
                                    }
                                }
                                // Add ALL label
                                list.add(LabelItem("", "ALL"))
                                // Sort list of labels
                                if (list.size > 1) {
                                    // Labels are ordered by labelOrder; user labels all map to
                                    // 1000, and since sortWith is stable they keep the order the
                                    // server returned them in. Example: SPAM (9) sorts after ALL
                                    // (7) and before any user label (1000).
                                    list.sortWith { label1, label2 ->
                                        compareValues(labelOrder(label1.id), labelOrder(label2.id))
                                    }
                                }
                            }
                        } else throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
        }

        /**
         * Fetches one page of up to 20 thread ids and then loads those threads through
         * fetchThreadsOf. Returns the next page token, or an empty string when there is no further
         * page or the request failed.
         */
        private suspend fun fetchThreadPage(
            label: LabelItem,
            pageToken: String?,
            threads: MutableList<ThreadItem>): String {
            var nextPageToken = ""
            do {
                var isRefreshToken = false
                try {
                    val urlBuilder = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                        .addPathSegment("threads")
                        .addQueryParameter("maxResults", "20")
                        .addQueryParameter("fields", "nextPageToken,threads(id)")
                    if (label.id.isNotEmpty()) {
                        urlBuilder.addQueryParameter("labelIds", label.id)
                    }
                    // A null pageToken asks for the first page.
                    if (pageToken != null) {
                        urlBuilder.addQueryParameter("pageToken", pageToken)
                    }
                    val request = Request.Builder()
                        .url(urlBuilder.build())
                        .header("Authorization", "Bearer ${clientId}")
                        .get()
                        .build()
                    clientValue.newCall(request).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val text = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(text)
                            val threadsArray = json.optJSONArray("threads")
                            if (threadsArray != null) {
                                val idList = mutableListOf<String>()
                                for (i in 0 until threadsArray.length()) {
                                    val threadJson = threadsArray.optJSONObject(i) ?: continue
                                    idList.add(threadJson.optString("id"))
                                }
                                fetchThreadsOf(idList, threads)
                            }
                            // optString yields an empty string when the field is absent, which is
                            // how the last page is signalled to the caller.
                            nextPageToken = json.optString("nextPageToken")
                        } else {
                            throw Exception("Response http ${response.code} :: ${response.message}")
                        }
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
            // After a retry this holds the token from the final attempt, since each successful
            // attempt overwrites it.
            return nextPageToken
        }

        /**
         * Appends every message of the thread, in server order, to out; nothing is added when the
         * request fails.
         */
        private suspend fun fetchMessages(
            thread: ThreadItem,
            out: MutableCollection<MessageItem>) {
            do {
                var isRefreshToken = false
                try {
                    val url = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                        .addPathSegment("threads")
                        .addPathSegment(thread.id)
                        .addQueryParameter("format", "full")
                        .addQueryParameter("fields", "messages(id,internalDate,snippet,payload)")
                        .build()
                    val request = Request.Builder()
                        .url(url)
                        .header("Authorization", "Bearer ${clientId}")
                        .get()
                        .build()
                    clientValue.newCall(request).execute().use { response ->
                        if (response.isUnauthorized) {
                            isRefreshToken = refreshAccessToken()
                        } else if (response.isSuccessful) {
                            val text = response.body?.string() ?: throw Exception("Response body is null")
                            val json = JSONObject(text)
                            // A thread response with no messages array adds nothing rather than
                            // failing.
                            json.optJSONArray("messages")?.let { list ->
                                for (i in 0 until list.length()) {
                                    val msg = list.optJSONObject(i) ?: continue
                                    out.add(parseMessageOf(msg))
                                }
                            }
                        } else throw Exception("Response http ${response.code} :: ${response.message}")
                    }
                } catch (ex: Exception) {
                    AnalyticsLogger.recordException(ex)
                }
            } while (isRefreshToken)
        }

        /**
         * Builds the saved message list, inlining cid images as data URIs, and writes it to uri.
         * Attachments that fail to download leave their cid reference in the text.
         */
        private suspend fun fetchInlineImages(uri: Uri, messages: List<MessageItem>) {
            val messageList = mutableListOf<SenderMessageList.Message>()
            messages.forEach { message ->
                var text = message.text
                message.attachments.forEach {
                    val src = "cid:${it.cid}"
                    // An attachment is downloaded only when the body refers to it by cid; others
                    // are left as titles in the saved message.
                    if (text.contains(src)) {
                        // The loop repeats only when a 401 led to a successful token refresh; any
                        // other failure is recorded and this attachment keeps its cid reference.
                        do {
                            var isRefreshToken = false
                            try {
                                attachmentRequestOf(message, it).execute().use { response ->
                                    if (response.isUnauthorized) {
                                        isRefreshToken = refreshAccessToken()
                                    } else if (response.isSuccessful) {
                                        val content = response.body?.string()
                                            ?: throw Exception("Response body is null")
                                        val json = JSONObject(content)
                                        // Gmail returns attachment data as base64url; swapping '-'
                                        // to '+' and '_' to '/' makes it standard base64 for a
                                        // data URI. Padding is not added here, so unpadded input
                                        // stays unpadded.
                                        val data = json.optString("data")
                                            .replace('-', '+').replace('_', '/')
                                        // Every occurrence of the cid reference is replaced, so
                                        // one fetched attachment fills all inline uses of it in
                                        // the body.
                                        text = text.replace(
                                            src,
                                            "data:${it.mimeType};base64,$data")
                                    } else {
                                        throw Exception("Response http ${response.code} :: ${response.message}")
                                    }
                                }
                            } catch (ex: Exception) {
                                AnalyticsLogger.recordException(ex)
                            }
                        } while (isRefreshToken)
                    }
                }
                messageList.add(
                    SenderMessageList.Message(
                        message.date,
                        SenderMessageList.EmailAddress(
                            message.from.email,
                            message.from.name
                        ),
                        message.to.map { SenderMessageList.EmailAddress(it.email, it.name) },
                        message.cc.map { SenderMessageList.EmailAddress(it.email, it.name) },
                        message.bcc.map { SenderMessageList.EmailAddress(it.email, it.name) },
                        message.subject,
                        text,
                        message.attachments.map { it.title }
                    )
                )
            }
            // The file is written even when some inline images could not be fetched.
            SenderMessageList.save(SenderMessageList(messageList), uri)
        }

        private suspend fun deliverResult(uri: Uri, attachment: AttachmentInfo) {
            // Label and thread are saved only when selectedAccount is null.
            if (selectedAccount == null) {
                saveLabelOf(savedLabel)
                saveThreadOf(savedThread)
            }

            resultIntent = Intent().setDataAndType(uri, attachment.mimeType)
            // The state changes only after resultIntent is set, so anything watching for DONE
            // reads a complete result.
            viewStateLive.value = ViewState.DONE
        }

        private suspend fun reportError() {
            viewStateLive.value = ViewState.ERROR
        }
    }

    class ActionModeCallback(
        private val activity: GmailPickerActivity,
        private val owner: SelectionCallback,
    ) : ActionMode.Callback {

        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean = true

        /**
         * Closing the mode by any route, including the back button, clears the selection, so selection
         * and mode stay in step.
         */
        override fun onDestroyActionMode(mode: ActionMode) {
            activity.selectionTrackerOf().clearSelection()
            owner.setActionMode(null)
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            when (item.itemId) {
                R.id.action_pick -> {
                    val viewModel = activity.viewModelOf()
                    // Only MessageItem entries are selectable; other item types are skipped.
                    val messages = activity.itemsOf().filterIsInstance<MessageItem>().filter {
                        activity.selectionTrackerOf().isSelected(it.id)
                    }
                    viewModel.shareMessages(messages)
                    // Finishing the mode also clears the selection through onDestroyActionMode.
                    mode.finish()
                }

                R.id.action_select_all -> {
                    // Selects every loaded message, not those not yet fetched by scrolling.
                    activity.selectionTrackerOf().setItemsSelected(
                        activity.itemsOf().filterIsInstance<MessageItem>().map { it.id }, true
                    )
                }
            }
            return true
        }

        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            // Inflated on prepare, so items are added each time the mode is invalidated.
            mode.menuInflater?.inflate(R.menu.gmail_picker_selection, menu)
            for (i in 0 until menu.size()) {
                val item = menu.getItem(i)
                item.setShowAsAction(
                    if (item.itemId == R.id.action_pick) {
                        MenuItem.SHOW_AS_ACTION_ALWAYS
                    } else {
                        MenuItem.SHOW_AS_ACTION_NEVER
                    }
                )
            }
            return true
        }
    }

    class SelectionCallback(private val activity: GmailPickerActivity) : SelectionTracker.SelectionObserver<String>() {
        private var actionMode: ActionMode? = null

        /**
         * Starts the action mode on the first selection, updates its title with the count, and
         * finishes it when the selection empties.
         */
        override fun onSelectionChanged() {
            super.onSelectionChanged()
            if (activity.selectionTrackerOf().hasSelection()) {
                var mode = actionMode
                if (mode == null) {
                    mode = activity.startSupportActionMode(ActionModeCallback(activity, this))
                    // Cached so later changes reuse one action mode; startSupportActionMode may return
                    // null, leaving the title unset.
                    actionMode = mode
                }
                if (mode != null) {
                    mode.title = activity.getString(
                        R.string.selected_count,
                        activity.selectionTrackerOf().selection.size()
                    )
                }
            } else {
                actionMode?.finish()
            }
        }

        /**
         * Called with null from onDestroyActionMode so the next selection starts a new mode.
         */
        fun setActionMode(mode: ActionMode?) {
            actionMode = mode
        }
    }

    class SelectionItemDetails(
        private val holder: RecyclerView.ViewHolder,
        private val activity: GmailPickerActivity,
    ) : ItemDetailsLookup.ItemDetails<String>() {
        /**
         * adapterPosition can be NO_POSITION during layout changes.
         */
        override fun getPosition() = holder.adapterPosition

        override fun getSelectionKey(): String? {
            // getOrNull guards against that stale or -1 position; non-message rows yield no key.
            return (activity.itemsOf().getOrNull(holder.adapterPosition) as? MessageItem)?.id
        }
    }
}
