/*
 * Opens a full-screen WebView for a URL given through start(), closed by the Done button or when
 * connectivity is lost. The connectivity receiver lives between onStart and onStop, so it only
 * watches while the activity is visible.
 */
package com.welvirel.am

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager.CONNECTIVITY_ACTION
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class InternalBrowserActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fragment_internal_browser)
        setStatusBarColor(this, R.color.black)
        val browser = findViewById<WebView>(R.id.browser)
        val settings = browser.settings
        settings?.javaScriptEnabled = true
        settings?.useWideViewPort = true
        settings?.domStorageEnabled = true
        settings?.loadsImagesAutomatically = true
        browser.webViewClient = object : WebViewClient() {
            // Returning false keeps every navigation inside this WebView instead of handing links
            // to other apps.
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                return false
            }
        }
        // Without the extra, an empty URL is loaded.
        browser.loadUrl(intent.getStringExtra(ARGS_URL)?:"")
        findViewById<Button>(R.id.done).setOnClickListener { finish() }
    }

    private var receiver: BroadcastReceiver? = null

    override fun onStart() {
        super.onStart()
        // Close the browser when the network connection is lost
        registerReceiver(object:BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (connectivityAction(intent!!)) {
                    // CONNECTIVITY_ACTION is sticky, so registering replays the last state at
                    // once. Skipping that replay means only a later change can close the page.
                    if (!isInitialStickyBroadcast && !isNetworkAvailable(this@InternalBrowserActivity)) {
                        finish()
                    }
                }
            }
            private fun connectivityAction(intent: Intent): Boolean {
                return CONNECTIVITY_ACTION == intent.action
            }
        }.also { receiver = it }, IntentFilter(CONNECTIVITY_ACTION))
    }

    override fun onStop() {
        super.onStop()
        // Registered again by the next onStart.
        unregisterReceiver(receiver)
    }

    companion object {

        private val ARGS_URL = "ARGS_URL"

        /**
         * The URL travels under ARGS_URL and is read back in onCreate.
         */
        fun start(context: Context?, url: String) {
            val intent = Intent(context, InternalBrowserActivity::class.java)
            intent.putExtra(ARGS_URL, url)
            context?.startActivity(intent)
        }
    }
}
