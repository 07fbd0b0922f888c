/*
 * Requests one page of up to 20 Gmail message ids that match a query, starting from the caller's
 * page token, and hands the ids to the view model to be fetched into results. The next page token
 * goes back through the Ref holder, so the caller can chain pages. When the view model judges a
 * response unauthorized, it refreshes the token and the same request is retried. If that refresh
 * fails, the loop ends quietly. Any exception is recorded to analytics and swallowed, leaving
 * results and nextPageToken unchanged.
 */
package com.torrofen.printhand

import app.analytics.AnalyticsLogger
import com.torrofen.printhand.GmailPickerActivity.GmailViewModel
import com.torrofen.printhand.GmailPickerActivity.MessageItem
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request
import org.json.JSONObject

internal suspend fun fetchMessageIdsPage(
    viewModel: GmailViewModel,
    query: String,
    pageToken: String?,
    nextPageToken: Ref.ObjectRef<String?>,
    results: MutableList<MessageItem>,
) {
    // Stays true only while a successful token refresh calls for another attempt.
    var repeat = true
    try {
        while (repeat) {
            val client = viewModel.clientOf()

            // The fields parameter trims the response to the page token and bare message ids.
            val url = "https://gmail.googleapis.com/gmail/v1/users/me/".toHttpUrl().newBuilder()
                .addPathSegment("messages")
                .addQueryParameter("maxResults", "20")
                .addQueryParameter("q", query)
                .addQueryParameter("fields", "nextPageToken,messages(id)")
            if (pageToken != null) {
                url.addQueryParameter("pageToken", pageToken)
            }

            val request = Request.Builder()
                .url(url.build())
                .header("Authorization", "Bearer ${viewModel.tokenOf()}")
                .get()
                .build()

            client.newCall(request).execute().use { response ->
                if (GmailViewModel.isUnauthorized(response)) {
                    // A successful refresh leaves repeat true, so the loop rebuilds the request
                    // with the new token from tokenOf.
                    if (!viewModel.refreshAccessTokenOf()) {
                        repeat = false
                    }
                } else {
                    // Non-success statuses and a missing body become exceptions, which end in the
                    // analytics catch below.
                    if (!response.isSuccessful) throw Exception("Response http ${response.code} :: ${response.message}")
                    val body = response.body?.string() ?: throw Exception("Response body is null")

                    val json = JSONObject(body)
                    // On the last page the field is absent and optString supplies its default
                    // rather than null.
                    nextPageToken.element = json.optString("nextPageToken")
                    val messages = (json.optJSONArray("messages"))
                    if (messages != null) {
                        val ids = ArrayList<String>()
                        for (i in 0 until messages.length()) {
                            val msg = messages.optJSONObject(i)
                            if (msg != null) {
                                val id = msg.optString("id")
                                ids.add(id)
                            }
                        }
                        // Nothing is fetched when the page has no messages array.
                        viewModel.fetchMessagesOf(ids, results)
                    }
                    repeat = false
                }
            }
        }
    } catch (e: Exception) {
        AnalyticsLogger.recordException(e)
    }
}
