/*
 * Hosts the game in a full-screen WebView and gives the page a native bridge object that calls
 * back into this activity. onCreate configures the view, registers the bridge, picks the start URL
 * and starts an update check, in that order. After that, the bridge drives the public helpers
 * below, and dispatchJsCallback sends results back to page script.
 */
package com.dordevex.buyu.nativeapp

import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.WindowManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject

/**
 * Full-screen WebView shell: loads the game and hands its page the [BuyuBridge].
 */
class MainActivity : AppCompatActivity() {
    /**
     * Assigned first thing in onCreate, so every method that touches it needs onCreate to have
     * run.
     */
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = WebView(this)
        setContentView(webView)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Keeps the WebView's own user agent and appends the suffix after one space.
        webView.settings.userAgentString = webView.settings.userAgentString + " " + BuildConfig.UA_SUFFIX
        // Registered before loadUrl, so the first page already finds the object under BRIDGE_NAME.
        webView.addJavascriptInterface(BuyuBridge(this, BuildConfig.VERSION_NAME), BuildConfig.BRIDGE_NAME)
        webView.webViewClient = object : WebViewClient() {
            @Suppress("OVERRIDE_DEPRECATION") // called for main-frame errors only
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                // Every error reported here leads to the same dialog, whose wording depends on
                // isOnline.
                showLoadError()
            }
        }
        if (BuildConfig.KEEP_SCREEN_ON) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        if (BuildConfig.IMMERSIVE) {
            applyImmersive()
        }
        webView.loadUrl(
            intent?.dataString ?: Uri.parse(BuildConfig.GAME_URL).buildUpon()
                .appendQueryParameter("platform", BuildConfig.PLATFORM_QUERY).build().toString()
        )
        // Runs after the load has started, so it does not hold up the first page.
        AppUpdateChecker.checkAsync(this)
    }

    private fun showLoadError() {
        AlertDialog.Builder(this)
            .setTitle(R.string.error_title)
            .setMessage(if (isOnline()) R.string.error_network else R.string.error_offline)
            .setPositiveButton(R.string.error_retry) { _, _ -> reloadGame() }
            .show()
    }

    @Suppress("DEPRECATION")
    fun applyImmersive() {
        // Sticky immersive hides both bars, and a swipe shows them only briefly.
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
            View.SYSTEM_UI_FLAG_FULLSCREEN or
            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
    }

    /**
     * A missing vibrator is skipped, and createOneShot's rejection of a non-positive duration is
     * swallowed, so callers can pass any value.
     */
    fun vibrateSafe(ms: Long) {
        try {
            getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(ms, VibrationEffect.DEFAULT_AMPLITUDE))
        } catch (_: Exception) {
        }
    }

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val cm = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null network info counts as offline.
        return cm.activeNetworkInfo?.isConnected == true
    }

    /**
     * Any failure, including having no app to handle the URL, is ignored.
     */
    fun openExternalUrl(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (_: Exception) {
        }
    }

    fun reloadGame() {
        webView.reload()
    }

    /** Hands a result to the page's `window.<BRIDGE_NAME>Callback(callbackId, result)`. */
    fun dispatchJsCallback(callbackId: String, json: String) {
        val fn = "window.${BuildConfig.BRIDGE_NAME}Callback"
        // The guard skips pages without the callback, and the id is quoted, but json is inserted
        // raw and must be a valid JS expression, e.g. window.BuyuNativeCallback &&
        // window.BuyuNativeCallback("p1", {"ok":true}).
        webView.evaluateJavascript("$fn && $fn(${JSONObject.quote(callbackId)}, $json)", null)
    }

    fun unlockAudio() {
        // Lets the page start audio without waiting for a tap.
        webView.settings.mediaPlaybackRequiresUserGesture = false
    }
}
