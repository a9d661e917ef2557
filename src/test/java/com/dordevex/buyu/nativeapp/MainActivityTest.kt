/*
 * Robolectric tests that launch MainActivity, pull out its WebView and registered bridge, and
 * check each bridge call against shadow state such as the started intents, the clipboard, the
 * vibrator and the evaluated script. A loopback HTTP server, started once in the companion, serves
 * whatever manifest a test sets. Every https URL is rerouted to it, so update checks stay local.
 * Tests that exercise dialogs must idle the main looper, and the async update check also needs
 * polling.
 */
package com.dordevex.buyu.nativeapp

import android.content.ClipboardManager
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

@Suppress("DEPRECATION")
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    companion object {
        /** What the local update server answers at /api/android/version; null gives 404. */
        @Volatile
        private var manifest: String? = null

        init {
            // Port 0 lets the OS pick a free port on loopback.
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/api/android/version") { ex ->
                val body = manifest?.toByteArray()
                // A length of -1 sends no body for a 404, while a 200 declares the exact byte
                // count.
                ex.sendResponseHeaders(if (body == null) 404 else 200, body?.size?.toLong() ?: -1)
                body?.let { ex.responseBody.write(it) }
                ex.close()
            }
            server.start()
            // The app's https base URLs reach the local server (once per JVM).
            runCatching {
                // The factory can be set only once per JVM, and runCatching absorbs the error a
                // second setup throws. The host is dropped and the path and query are kept, so
                // every https host lands on the local server.
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(u: URL) =
                            URL("http", "127.0.0.1", server.address.port, u.file).openConnection()
                    }
                }
            }
        }
    }

    @After
    fun noManifest() {
        // Clearing after each test makes later launches get a 404 unless a test sets a manifest.
        manifest = null
    }

    /**
     * setup drives the activity through create, start and resume, so onCreate has run.
     */
    private fun launch(intent: Intent? = null) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * The content view is the WebView passed to setContentView.
     */
    private fun webView(a: MainActivity) = shadowOf(a).contentView as WebView

    private fun bridge(a: MainActivity) =
        shadowOf(webView(a)).getJavascriptInterface(BuildConfig.BRIDGE_NAME) as BuyuBridge

    /**
     * Runs queued main-looper work, such as dialog click handlers.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Idles after the click so posted handlers finish before assertions.
     */
    private fun click(which: Int) {
        dialog().getButton(which).performClick()
        idle()
    }

    private fun text(id: Int) = dialog().findViewById<TextView>(id)!!.text.toString()

    /**
     * Only the sticky bit is checked.
     */
    private fun immersive(a: MainActivity) =
        a.window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY != 0

    /**
     * A null active network makes isOnline return false.
     */
    private fun goOffline(a: MainActivity) =
        shadowOf(a.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    /**
     * The update check finishes off the main thread, so this polls up to 250 × 20 ms = 5 s. It
     * compares by identity so an earlier dialog is not taken as new.
     */
    private fun awaitNewDialog(old: Any?): AlertDialog {
        repeat(250) {
            idle()
            ShadowDialog.getLatestDialog()?.takeIf { it !== old }?.let { return it as AlertDialog }
            Thread.sleep(20)
        }
        throw AssertionError("no dialog")
    }

    @Test
    fun launchOpensTheGameFullScreen() {
        val a = launch()
        val web = webView(a)
        // A bitwise AND of two values equals MATCH_PARENT (-1) only if both are -1.
        assertEquals(MATCH_PARENT, web.layoutParams.width and web.layoutParams.height)
        assertTrue(web.settings.javaScriptEnabled && web.settings.domStorageEnabled)
        assertTrue(web.settings.userAgentString.endsWith(" " + BuildConfig.UA_SUFFIX))
        assertTrue(shadowOf(web).getJavascriptInterface(BuildConfig.BRIDGE_NAME) is BuyuBridge)
        assertEquals("https://game.example/?platform=android", shadowOf(web).lastLoadedUrl)
        assertTrue(a.window.attributes.flags and FLAG_KEEP_SCREEN_ON != 0)
        assertTrue(immersive(a))
    }

    @Test
    fun shellInfoFollowsTheNetwork() {
        val a = launch()
        val info = JSONObject(bridge(a).getShellInfo())
        assertEquals(BuildConfig.VERSION_NAME, info.getString("bridge"))
        assertTrue(info.getBoolean("online"))
        goOffline(a)
        assertFalse(JSONObject(bridge(a).getShellInfo()).getBoolean("online"))
    }

    @Test
    fun requestImmersiveHidesTheSystemBars() {
        val a = launch()
        a.window.decorView.systemUiVisibility = 0
        bridge(a).requestImmersive()
        assertTrue(immersive(a))
    }

    @Test
    fun vibrateRunsTheVibrator() {
        val a = launch()
        // The zero call must not fail or replace the later one, so 40 ms is the last duration.
        bridge(a).vibrate(0)
        bridge(a).vibrate(40)
        val vibrator = shadowOf(a.getSystemService(Vibrator::class.java))
        assertTrue(vibrator.isVibrating)
        assertEquals(40, vibrator.milliseconds)
    }

    @Test
    fun copyTextFillsTheClipboard() {
        val a = launch()
        val clipboard = a.getSystemService(ClipboardManager::class.java)!!
        // Empty text is refused and leaves the clipboard empty.
        assertFalse(bridge(a).copyText(""))
        assertFalse(clipboard.hasPrimaryClip())
        assertTrue(bridge(a).copyText("room 7"))
        assertEquals("room 7", clipboard.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun shareTextOpensAChooser() {
        val a = launch()
        assertTrue(bridge(a).shareText("Invite", "Join me", "https://game.example/r/7"))
        val chooser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Invite", send.getStringExtra(Intent.EXTRA_SUBJECT))
        // The message and the link are joined by a newline.
        assertEquals("Join me\nhttps://game.example/r/7", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun openExternalViewsTheUrl() {
        val a = launch()
        // A blank URL is refused without starting an activity.
        assertFalse(bridge(a).openExternal(" "))
        assertTrue(bridge(a).openExternal("https://example.org/help"))
        val view = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/help", view.dataString)
    }

    @Test
    fun reloadGameReloadsThePage() {
        val a = launch()
        bridge(a).reloadGame()
        assertEquals(1, shadowOf(webView(a)).reloadInvocations)
    }

    @Test
    fun confirmPurchaseAnswersThePageCallback() {
        val a = launch()
        val web = shadowOf(webView(a))
        // Empty or malformed JSON returns false before any dialog is shown.
        assertFalse(bridge(a).confirmPurchase(""))
        assertFalse(bridge(a).confirmPurchase("{not json"))
        assertTrue(bridge(a).confirmPurchase("""{"title":"Buy","message":"100 gems","callbackId":"p1"}"""))
        assertEquals("Buy", text(androidx.appcompat.R.id.alertTitle))
        assertEquals("100 gems", text(android.R.id.message))
        // Positive answers ok:true through the BuyuNative callback for id p1.
        click(BUTTON_POSITIVE)
        assertEquals(
            """window.BuyuNativeCallback && window.BuyuNativeCallback("p1", {"ok":true})""",
            web.lastEvaluatedJavascript,
        )
        // A payload with only a callbackId still shows a dialog, and negative answers
        // cancelled:true.
        bridge(a).confirmPurchase("""{"callbackId":"p2"}""")
        click(BUTTON_NEGATIVE)
        assertTrue(web.lastEvaluatedJavascript.endsWith("""("p2", {"ok":false,"cancelled":true})"""))
    }

    @Test
    fun wechatCodeIsAStubWhileNoAppId() {
        assertTrue(bridge(launch()).requestWechatCode().startsWith("wx_stub_android_"))
    }

    @Test
    fun updateDialogsFollowTheServedManifest() {
        // The message shows the version name and code, then the changelog after a blank line.
        // Without minSupportedVersionCode the dialog keeps its negative button.
        manifest = """{"versionCode":30200,"versionName":"3.2.0","changelog":"New fish","apkUrl":"https://cdn.example/b.apk"}"""
        val a = launch()
        var d = awaitNewDialog(null)
        assertEquals("Version 3.2.0 (30200) is available.\n\nNew fish", text(android.R.id.message))
        assertEquals(View.VISIBLE, d.getButton(BUTTON_NEGATIVE).visibility)
        click(BUTTON_POSITIVE)
        assertEquals("https://cdn.example/b.apk", shadowOf(a).nextStartedActivity.dataString)

        manifest = """{"versionCode":30200,"minSupportedVersionCode":30150,"apkPath":"files/b.apk"}"""
        bridge(a).checkAppUpdate()
        d = awaitNewDialog(d)
        assertEquals(View.GONE, d.getButton(BUTTON_NEGATIVE).visibility)
        assertFalse(shadowOf(d).isCancelable)
        click(BUTTON_POSITIVE)
        assertEquals("https://game.example/files/b.apk", shadowOf(a).nextStartedActivity.dataString)
        // Remembers the current dialog so the next wait finds only a newer one.
        d = dialog()

        // A manual check through the bridge that finds no newer version shows the up-to-date
        // title.
        manifest = """{"versionCode":30100}"""
        bridge(a).checkAppUpdate()
        awaitNewDialog(d)
        assertEquals(a.getString(R.string.update_latest_title), text(androidx.appcompat.R.id.alertTitle))
    }

    @Test
    fun audioUnlockLetsMediaPlayWithoutAGesture() {
        val a = launch()
        bridge(a).audioUnlock()
        assertFalse(webView(a).settings.mediaPlaybackRequiresUserGesture)
    }

    @Test
    fun loadErrorTellsOfflineFromNetworkAndRetries() {
        val a = launch()
        val web = webView(a)
        val client = shadowOf(web).webViewClient
        // The first error arrives while online, which gives the network message. The same call
        // after goOffline gives the offline one.
        client.onReceivedError(web, -2, "down", "https://game.example/")
        assertEquals(a.getString(R.string.error_network), text(android.R.id.message))
        goOffline(a)
        client.onReceivedError(web, -2, "down", "https://game.example/")
        assertEquals(a.getString(R.string.error_offline), text(android.R.id.message))
        // Retry reloads exactly once.
        click(BUTTON_POSITIVE)
        assertEquals(1, shadowOf(web).reloadInvocations)
    }

    @Test
    fun appLinkOpensItsPage() {
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/room/7"))
        val a = launch(link)
        // Confirms the manifest routes the link to MainActivity before checking that the WebView
        // loaded it unchanged.
        assertEquals(MainActivity::class.java.name, a.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        assertEquals("https://game.example/room/7", shadowOf(webView(a)).lastLoadedUrl)
    }
}
