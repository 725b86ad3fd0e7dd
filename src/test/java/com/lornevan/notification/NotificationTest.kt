package com.lornevan.notification

import android.content.Intent
import com.unity3d.player.UnityPlayer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    @Test
    fun launcherStartsThePlayer() {
        val context = RuntimeEnvironment.getApplication()
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(FirebaseUnityActivity::class.java.name, launch.component!!.className)
        val activity = Robolectric.buildActivity(FirebaseUnityActivity::class.java, launch).setup().get()
        val content = activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!
        assertTrue(content.getChildAt(0) is UnityPlayer)
    }
}
