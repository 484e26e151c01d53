package com.welvirel.am

import android.content.Intent
import android.util.Log
import androidx.core.content.FileProvider
import java.io.File
import kotlin.concurrent.thread
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a PDF into the app's cache and opens it in a PDF viewer.
 */
object PdfDownloader {

    /**
     * One client for all downloads, so its connection pool and threads are reused.
     */
    private val client = OkHttpClient()

    /**
     * Runs on a background thread; the viewer is started from the application context, so the
     * caller only needs to hide its progress dialog when it is paused.
     */
    fun download(url: String, fileName: String) {
        val context = AltecManagerApplication.instance
        // Network and file work may not run on the main thread. This thread is not tied to any
        // screen, so it keeps going after the caller leaves.
        thread {
            try {
                // The same fileName overwrites the earlier copy in cache/pdf; mkdirs does nothing
                // when the folder exists.
                val file = File(File(context.cacheDir, "pdf").apply { mkdirs() }, fileName)
                client.newCall(Request.Builder().url(url).build()).execute().use { response ->
                    if (!response.isSuccessful) throw IllegalStateException("HTTP ${response.code()}")
                    // A failed response throws before the file is opened, so an error body is
                    // never saved as the PDF.
                    file.outputStream().use { response.body()!!.byteStream().copyTo(it) }
                }
                // This authority must match the FileProvider declared for the app, and its paths
                // must cover cache/pdf.
                val uri = FileProvider.getUriForFile(context, "com.welvirel.am.fileprovider", file)
                context.startActivity(Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/pdf")
                    // NEW_TASK is required when starting from a non-activity context. The read
                    // grant lets the viewer open the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
                })
            } catch (e: Exception) {
                // Covers network and file errors as well as ActivityNotFoundException (no viewer).
                Log.e(MainActivity.TAG, "Could not open pdf $url", e)
            }
        }
    }
}
