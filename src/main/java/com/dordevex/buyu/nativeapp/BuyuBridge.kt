/*
 * Exposes native phone features to the game page in a WebView through methods that JavaScript can
 * call. These calls arrive off the UI thread, so any work on dialogs, the clipboard or activities
 * is handed to host.runOnUiThread. The Boolean results therefore mean only that a request was
 * accepted and queued, not that it finished. The purchase confirmation needs user input, so its
 * answer comes back later through host.dispatchJsCallback, keyed by the caller's callbackId.
 * Version and capability queries answer directly from BuildConfig and host.
 */
package com.dordevex.buyu.nativeapp

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.webkit.JavascriptInterface
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject

/**
 * Native bridge exposed to the WebView's JavaScript.
 */
class BuyuBridge(
    private val host: MainActivity,
    private val bridgeVersion: String,
) {
    @JavascriptInterface
    fun isFullscreen(): Boolean = true

    @JavascriptInterface
    fun getPlatform(): String = "android"

    @JavascriptInterface
    fun getBridgeVersion(): String = bridgeVersion

    @JavascriptInterface
    fun requestImmersive() {
        host.runOnUiThread { host.applyImmersive() }
    }

    @JavascriptInterface
    fun vibrate(ms: Long) {
        host.runOnUiThread { host.vibrateSafe(ms) }
    }

    /**
     * Returns a JSON string of fixed capability flags plus version data; only online is computed
     * per call, from host.isOnline.
     */
    @JavascriptInterface
    fun getShellInfo(): String {
        val o = JSONObject()
        o.put("platform", "android")
        o.put("bridge", bridgeVersion)
        o.put("fullscreen", true)
        o.put("immersive", true)
        o.put("parity", "full-h5")
        o.put("versionCode", BuildConfig.VERSION_CODE)
        o.put("versionName", BuildConfig.VERSION_NAME)
        o.put("share", true)
        o.put("clipboard", true)
        o.put("purchaseConfirm", true)
        o.put("wechatStub", true)
        o.put("update", true)
        o.put("online", host.isOnline())
        return o.toString()
    }

    @JavascriptInterface
    fun isOnline(): Boolean = host.isOnline()

    @JavascriptInterface
    fun copyText(text: String?): Boolean {
        // Null or empty text is rejected before anything is queued.
        if (text.isNullOrEmpty()) return false
        return try {
            host.runOnUiThread {
                val cm = host.getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager
                cm.setPrimaryClip(ClipData.newPlainText("", text))
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun shareText(title: String?, text: String?, url: String?): Boolean {
        return try {
            host.runOnUiThread {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    // A null title falls back to the app name for both the subject and the chooser
                    // heading.
                    putExtra(Intent.EXTRA_SUBJECT, title ?: host.getString(R.string.app_name))
                    // Blank parts are dropped and the rest joined by a newline: text "hi" with url
                    // "u" gives "hi\nu", and text "hi" with a blank url gives "hi".
                    val body = listOfNotNull(
                        text?.takeIf { it.isNotBlank() },
                        url?.takeIf { it.isNotBlank() },
                    ).joinToString("\n")
                    putExtra(
                        Intent.EXTRA_TEXT,
                        body.ifBlank { title ?: "" },
                    )
                }
                host.startActivity(
                    Intent.createChooser(intent, title ?: host.getString(R.string.app_name))
                )
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun openExternal(url: String?): Boolean {
        if (url.isNullOrBlank()) return false
        return try {
            host.runOnUiThread { host.openExternalUrl(url) }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun reloadGame() {
        host.runOnUiThread { host.reloadGame() }
    }

    @JavascriptInterface
    fun confirmPurchase(payloadJson: String?): Boolean {
        if (payloadJson.isNullOrBlank()) return false
        return try {
            // Malformed JSON throws here, before any dialog is queued, so the caller gets false at
            // once.
            val payload = JSONObject(payloadJson)
            val title = payload.optString("title", host.getString(R.string.app_name))
            val message = payload.optString("message", "")
            // Missing fields default to the app name for the title and to empty strings otherwise,
            // so callbackId may be empty.
            val callbackId = payload.optString("callbackId", "")
            host.runOnUiThread {
                // OK sends {"ok":true} and Cancel sends {"ok":false,"cancelled":true}, both to the
                // same callbackId.
                AlertDialog.Builder(host)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        host.dispatchJsCallback(callbackId, """{"ok":true}""")
                    }
                    .setNegativeButton(android.R.string.cancel) { _, _ ->
                        host.dispatchJsCallback(
                            callbackId,
                            """{"ok":false,"cancelled":true}""",
                        )
                    }
                    .show()
            }
            true
        } catch (_: Exception) {
            false
        }
    }

    @JavascriptInterface
    fun requestWechatCode(): String {
        val appId = BuildConfig.WECHAT_APP_ID
        // Without an app id a code is returned at once; with one, the installed app for package
        // com.tencent.mm is launched first when present. Every path returns the same format, a
        // fixed prefix plus the current milliseconds in base 36, e.g. 1000 ms gives "rs".
        if (appId.isBlank()) {
            return "wx_stub_android_" + System.currentTimeMillis().toString(36)
        }
        return try {
            val pm = host.packageManager
            val intent = pm.getLaunchIntentForPackage("com.tencent.mm")
            if (intent != null) {
                host.startActivity(intent)
            }
            "wx_stub_android_" + System.currentTimeMillis().toString(36)
        } catch (_: Exception) {
            "wx_stub_android_" + System.currentTimeMillis().toString(36)
        }
    }

    @JavascriptInterface
    fun getVersionName(): String = BuildConfig.VERSION_NAME

    @JavascriptInterface
    fun getVersionCode(): Int = BuildConfig.VERSION_CODE

    @JavascriptInterface
    fun checkAppUpdate() {
        // Passing silentIfLatest false makes an up-to-date build still show the latest-version
        // dialog whenever a manifest is found.
        host.runOnUiThread { AppUpdateChecker.checkAsync(host, silentIfLatest = false) }
    }

    @JavascriptInterface
    fun audioUnlock() {
        host.runOnUiThread { host.unlockAudio() }
    }
}
