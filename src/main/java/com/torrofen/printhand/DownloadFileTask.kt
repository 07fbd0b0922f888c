/*
 * Runs as a suspending task. It fetches the item's content with an authorized GET through the view
 * model's HTTP client and writes it to the external cache. It then switches to the main thread to
 * publish the result intent and the download state. Any Exception along the way is logged and ends
 * in the ERROR state.
 */
package com.torrofen.printhand

import android.app.Application
import android.content.Intent
import android.net.Uri
import com.torrofen.printhand.OneDrivePickerActivity.DownloadState
import com.torrofen.printhand.OneDrivePickerActivity.ItemFile
import com.torrofen.printhand.OneDrivePickerActivity.OneDrivePickerViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream

// Downloads the file into the external cache and hands it back as the result intent.
internal class DownloadFileTask(
    private val viewModel: OneDrivePickerViewModel,
    private val item: ItemFile
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val request = Request.Builder()
                .get()
                .url("https://api.onedrive.com/v1.0/drive/" + item.id + "/content")
                .c("Authorization", "Bearer " + viewModel.accessToken)
                .build()
            // execute() blocks the calling thread, so this task has to run off the main thread;
            // use closes the response on every path.
            viewModel.httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    throw Exception("Response http " + response.code + " :: " + response.message)
                }
                val body = response.body ?: throw Exception("Response body is null")
                // The name comes from the remote item, so resolveInCache checks it before anything
                // is written.
                val file = resolveInCache(viewModel.getApplication<Application>().externalCacheDir, item.name)
                FileOutputStream(file).use { stream ->
                    body.byteStream().copyTo(stream)
                }
                val uri = Uri.fromFile(file)
                // Only the type and subtype are kept, so "application/pdf; charset=x" becomes
                // "application/pdf".
                val mimeType = body.contentType()?.let { it.type + "/" + it.subtype }
                    ?: throw Exception("Response content type is null ")
                withContext(Dispatchers.Main) {
                    // If the view model has not been restored, it gets its saved items back and
                    // reloads the current folder before the result is published.
                    if (!viewModel.isRestored) {
                        viewModel.items = viewModel.savedItems
                        viewModel.loadFolder(viewModel.currentFolder.value)
                    }
                    viewModel.setResultIntent(Intent().setDataAndType(uri, mimeType))
                    viewModel.downloadState.l(DownloadState.DONE)
                }
            }
        } catch (e: Exception) {
            ErrorLogger.log(e)
            withContext(Dispatchers.Main) {
                viewModel.downloadState.l(DownloadState.ERROR)
            }
        }
    }

    /**
     * Rejects any name whose canonical path leaves dir: with dir /cache, "a.pdf" gives
     * /cache/a.pdf, while "../a.pdf" gives /a.pdf and throws.
     */
    private fun resolveInCache(dir: File?, name: String): File {
        val file = File(dir, name)
        val basePath = (dir ?: File("")).canonicalPath
        // The appended separator stops a sibling path such as /cache2 from passing as if it were
        // inside /cache.
        if (!file.canonicalPath.startsWith(basePath + File.separator)) {
            throw Exception("Invalid file name: $name")
        }
        return file
    }
}
