/*
 * Checks a remote version manifest in the background and, when it reports a newer versionCode than
 * the running build, shows a dialog that opens the APK download link. checkAsync is the entry
 * point. It runs fetchManifest on the io thread and works out the force flag and download URL from
 * the manifest. It then posts to main so showDialog builds the dialog on the UI thread. Network
 * and parse failures end the check with no message, and an up-to-date build gets a dialog only
 * when silentIfLatest is false.
 */
package com.dordevex.buyu.nativeapp

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object AppUpdateChecker {
    /**
     * A single worker thread, so overlapping checks run one after another.
     */
    private val io = Executors.newSingleThreadExecutor()
    /**
     * Dialogs must be built on the main thread, so results from the io thread are posted through
     * this handler.
     */
    private val main = Handler(Looper.getMainLooper())

    fun checkAsync(activity: Activity, silentIfLatest: Boolean = true) {
        io.execute {
            try {
                val manifest = fetchManifest() ?: return@execute
                // A versionCode that is not an int reads as 0, which is never treated as newer.
                val remoteCode = manifest.optInt("versionCode", 0)
                if (remoteCode <= BuildConfig.VERSION_CODE) {
                    if (!silentIfLatest) {
                        main.post {
                            AlertDialog.Builder(activity)
                                .setTitle(activity.getString(R.string.update_latest_title))
                                .setMessage(
                                    activity.getString(
                                        R.string.update_latest_msg,
                                        BuildConfig.VERSION_NAME,
                                        BuildConfig.VERSION_CODE,
                                    )
                                )
                                .setPositiveButton(android.R.string.ok, null)
                                .show()
                        }
                    }
                    return@execute
                }
                // Forced when the manifest says so or when this build is below the minimum
                // supported code; e.g. running code 5 with minSupportedVersionCode 7 forces even
                // when forceUpdate is false.
                val force = manifest.optBoolean("forceUpdate", false) ||
                    BuildConfig.VERSION_CODE < manifest.optInt("minSupportedVersionCode", 0)
                val remoteName = manifest.optString("versionName", "")
                val releaseNotes = manifest.optString("changelog", "")
                // An explicit apkUrl wins; otherwise the path is joined to the public base with
                // exactly one slash, so base "X/" and apkPath "a.apk" give "X/a.apk".
                val apkUrl = manifest.optString("apkUrl", "").ifBlank {
                    BuildConfig.PUBLIC_BASE_URL.trimEnd('/') + manifest.optString("apkPath", "/downloads/buyu-android.apk").let { p ->
                        if (p.startsWith("/")) p else "/$p"
                    }
                }
                main.post {
                    showDialog(activity, remoteName, remoteCode, releaseNotes, apkUrl, force)
                }
            } catch (_: Exception) {
            }
        }
    }

    /**
     * Tries the endpoints in a fixed order, API base before public base and the version API before
     * the static JSON file, and returns null only when none of them yields a usable manifest.
     */
    private fun fetchManifest(): JSONObject? {
        val candidates = listOf(
            BuildConfig.API_BASE_URL.trimEnd('/') + "/api/android/version",
            BuildConfig.PUBLIC_BASE_URL.trimEnd('/') + "/api/android/version",
            BuildConfig.API_BASE_URL.trimEnd('/') + "/downloads/android-version.json",
            BuildConfig.PUBLIC_BASE_URL.trimEnd('/') + "/downloads/android-version.json",
        )
        // The first candidate that answers with a manifest containing a versionCode wins.
        for (url in candidates) {
            try {
                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.requestMethod = "GET"
                conn.instanceFollowRedirects = true
                // A non-2xx status skips to the next candidate.
                if (conn.responseCode !in 200..299) {
                    conn.disconnect()
                    continue
                }
                val text = conn.inputStream.bufferedReader().use { it.readText() }
                conn.disconnect()
                // A body that is not a JSON object throws here, and the catch below moves on to
                // the next candidate.
                val json = JSONObject(text)
                if (json.has("versionCode")) return json
            } catch (_: Exception) {
            }
        }
        return null
    }

    /**
     * With force set, the prompt cannot be dismissed by back or outside taps and has no later
     * button.
     */
    private fun showDialog(
        activity: Activity,
        remoteName: String,
        remoteCode: Int,
        changelog: String,
        apkUrl: String,
        force: Boolean,
    ) {
        val msg = buildString {
            append(activity.getString(R.string.update_available_msg, remoteName, remoteCode))
            if (changelog.isNotBlank()) {
                append("\n\n")
                append(changelog)
            }
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(activity.getString(R.string.update_title))
            .setMessage(msg)
            .setCancelable(!force)
            .setPositiveButton(activity.getString(R.string.update_download)) { _, _ ->
                try {
                    // Hands the URL to whatever app handles ACTION_VIEW, usually a browser that
                    // performs the download.
                    activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                } catch (_: Exception) {
                }
                // The button closes its dialog; a forced update stays on screen.
                if (force) showDialog(activity, remoteName, remoteCode, changelog, apkUrl, force)
            }
        if (!force) {
            builder.setNegativeButton(activity.getString(R.string.update_later), null)
        }
        builder.show()
    }
}
