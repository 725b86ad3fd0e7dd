/*
 * Checks the launcher activity and the local notification path on Robolectric.
 * FirebaseUnityActivity hosts the Unity player and forwards push intents, while NotifyShowService
 * posts a NotificationInfo either directly or as a started foreground service. Notifications are
 * posted under the hash of their message, so tests find them by hashing the same text, and every
 * show leaves a true or false record in the PSV_Notification preferences.
 * Notification.isBlockShowNow and channelName are static: the After hook unblocks, and tests that
 * read the channel name set it first.
 */
package com.lornevan.notification

import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import com.google.firebase.messaging.MessageForwardingService
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = context.getSystemService(NotificationManager::class.java)!!

    @After
    fun unblock() {
        Notification.isBlockShowNow = false
    }

    private fun info(message: String, styleId: Int = 0) = NotificationInfo().apply {
        title = "Kittens"
        this.message = message
        this.styleId = styleId
    }

    /**
     * The raw value onShown wrote; null means the show never reached onShown.
     */
    private fun shownRecord(message: String) = context.getSharedPreferences("PSV_Notification", 0)
        .all[message.hashCode().toString()]

    @Test
    fun launcherStartsThePlayer() {
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        // The manifest's launcher is FirebaseUnityActivity, and the first child of its content is
        // the UnityPlayer view.
        assertEquals(FirebaseUnityActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(FirebaseUnityActivity::class.java, launch).setup().get()
        val content = activity.findViewById<ViewGroup>(android.R.id.content)!!
        assertTrue(content.getChildAt(0) is UnityPlayer)
    }

    @Test
    fun newIntentsAreKeptAndPushMessagesForwarded() {
        val controller = Robolectric.buildActivity(FirebaseUnityActivity::class.java).setup()
        val activity = controller.get()
        // A SHOW_NEW intent replaces the activity's intent without forwarding anything; another
        // action with no message id is ignored, so SHOW_NEW stays current.
        val showNew = Intent("com.lornevan.notification.SHOW_NEW")
        controller.newIntent(showNew)
        assertSame(showNew, activity.intent)
        assertNull(shadowOf(activity).nextStartedService)

        controller.newIntent(Intent("other"))
        assertSame(showNew, activity.intent)

        // Either key marks the intent as a push: it is forwarded to MessageForwardingService as a
        // RECEIVE intent with extras and data copied, and also becomes the activity's intent.
        for (key in listOf("google.message_id", "message_id")) {
            val push = Intent("push").putExtra(key, "42").putExtra("body", "hi").setData(android.net.Uri.parse("psv://m"))
            controller.newIntent(push)
            val forwarded = shadowOf(activity).nextStartedService
            assertEquals(MessageForwardingService::class.java.name, forwarded.component!!.className)
            assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.action)
            assertEquals("hi", forwarded.getStringExtra("body"))
            assertEquals(push.data, forwarded.data)
            assertSame(push, activity.intent)
        }
    }

    @Test
    fun showNotificationPostsEachStyle() {
        // channelName is the visible name of the fixed channel; with style 0 and visibleIcon 1 the
        // large icon is set, and urlContent becomes the data of the tap intent.
        Notification.channelName = "Games"
        val plain = info("plain").apply { visibleIcon = 1; urlContent = "https://example.com/x" }
        NotifyShowService.showNotification(context, plain)
        assertEquals("Games", manager.getNotificationChannel("PSVKidsGames").name)
        val posted = shadowOf(manager).getNotification("plain".hashCode())
        assertEquals("plain", shadowOf(posted).contentText)
        assertNotNull(posted.getLargeIcon())
        assertEquals("https://example.com/x", shadowOf(posted.contentIntent).savedIntent.dataString)
        assertEquals(true, shownRecord("plain"))

        // Styles 1, 2, 4 and 7 each use their own layout; only style 2 changes the small icon, and
        // a styled notification opens FirebaseUnityActivity with intentInfo in the
        // IntentNotifyContent extra.
        val layouts = mapOf(1 to R.layout.psv_notification_white_style, 2 to R.layout.psv_notification_hippo_style,
            4 to R.layout.psv_notification_ladybug_style, 7 to R.layout.psv_notification_black_style)
        for ((style, layout) in layouts) {
            NotifyShowService.showNotification(context, info("style $style", style).apply { intentInfo = "open $style" })
            val notification = shadowOf(manager).getNotification("style $style".hashCode())
            assertEquals(layout, notification.contentView.layoutId)
            val icon = if (style == 2) R.drawable.ic_hippo_style else R.drawable.ic_notify_small_gamepad
            assertEquals(icon, notification.smallIcon.resId)
            val target = shadowOf(notification.contentIntent).savedIntent
            assertEquals(FirebaseUnityActivity::class.java.name, target.component!!.className)
            assertEquals("open $style", target.getStringExtra("IntentNotifyContent"))
        }
        assertEquals(5, shadowOf(manager).size())

        // The same message posts under the same hash id, so it replaces the earlier one and the
        // count stays at 5, the plain one plus four styles; the existing channel is renamed, not
        // duplicated.
        Notification.channelName = "Renamed"
        NotifyShowService.showNotification(context, info("plain"))
        assertEquals(5, shadowOf(manager).size())
        assertEquals("Renamed", manager.getNotificationChannel("PSVKidsGames").name)
    }

    @Test
    fun backgroundIsFoundByName() {
        // backgroundName is looked up as a drawable name; a missing one logs and the notification
        // is still posted.
        NotifyShowService.showNotification(context, info("found", 1).apply { backgroundName = "ic_hippo_style" })
        NotifyShowService.showNotification(context, info("missing", 1).apply { backgroundName = "no_such_art" })
        assertEquals(2, shadowOf(manager).size())
        val errors = ShadowLog.getLogsForTag("PSV_Notification").map { it.msg }
        assertEquals(listOf("Background no_such_art not found!"), errors.filter { it.startsWith("Background") })
    }

    @Test
    fun blockedNotificationIsOnlyRecorded() {
        // While blocked, nothing is posted, but onShown still records false.
        Notification.isBlockShowNow = true
        NotifyShowService.showNotification(context, info("blocked"))
        assertEquals(0, shadowOf(manager).size())
        assertEquals(false, shownRecord("blocked"))
    }

    /** Starts the service as Android does and waits for its foreground notification. */
    private fun startService(extra: Bundle?): android.app.Notification {
        val intent = Intent(context, NotifyShowService::class.java)
        if (extra != null) intent.putExtra("NotificationInfo", extra)
        val service = Robolectric.buildService(NotifyShowService::class.java, intent).create().startCommand(0, 1).get()
        // The worker shows the notification, then pauses for 60 seconds; the test ends the pause.
        val deadline = System.currentTimeMillis() + 10000
        var paused = emptySet<Thread>()
        // The worker is found by a method in its stack; polling every 20 ms for up to 10 s allows
        // for thread start, and when none is found nothing is interrupted and the assertion below
        // reports it.
        while (paused.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(20)
            paused = Thread.getAllStackTraces().filterValues { stack ->
                stack.any { it.methodName == "StopForegroundWithPause" }
            }.keys
        }
        paused.forEach { it.interrupt() }
        // The service goes foreground under id 1, apart from the message-hash ids used by
        // showNotification.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        return shadowOf(service).lastForegroundNotification
    }

    @Test
    fun serviceShowsItsInfoInTheForeground() {
        // The info travels as a Serializable inside a Bundle, which is itself put under the
        // NotificationInfo extra key.
        val shown = startService(Bundle().apply { putSerializable("NotificationInfo", info("from service")) })
        assertEquals("from service", shadowOf(shown).contentText)
        assertEquals(true, shownRecord("from service"))
    }

    @Test
    fun serviceWithoutInfoOrBlockedShowsThePlaceholder() {
        // Without info the foreground notification has no text; a blocked info gets the same empty
        // notification, records false and is never posted with its text.
        assertNull(shadowOf(startService(null)).contentText)
        Notification.isBlockShowNow = true
        assertNull(shadowOf(startService(Bundle().apply { putSerializable("NotificationInfo", info("held")) })).contentText)
        assertEquals(false, shownRecord("held"))
        assertFalse(shadowOf(manager).allNotifications.any { shadowOf(it).contentText == "held" })
    }
}
