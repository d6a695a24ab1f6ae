/*
 * Drives MainActivity under Robolectric to check the work it starts on launch, how it flushes
 * queued offline writes, where each button and menu item leads, and what sign-out undoes. Each
 * test first clears shared state through TestSupport.reset, then seeds a firm with firm() before
 * launching. The assertions read Robolectric shadows. The application shadow records the services
 * and activities that were started or stopped, the AlarmManager shadow lists scheduled alarms, and
 * the ConnectivityManager shadow decides whether a network is present.
 */
package com.example.workdiary

import android.app.AlarmManager
import android.content.Context
import android.net.ConnectivityManager
import android.view.View
import com.example.workdiary.TestSupport.app
import com.example.workdiary.TestSupport.auth
import com.example.workdiary.TestSupport.click
import com.example.workdiary.TestSupport.firm
import com.example.workdiary.TestSupport.follow
import com.example.workdiary.TestSupport.launch
import com.example.workdiary.TestSupport.toast
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import java.util.Calendar

/** What MainActivity joins: background work, offline sync, the way to every screen, sign-out. */
@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    @Before
    fun setUp() = TestSupport.reset()

    @Suppress("DEPRECATION") // ScheduledAlarm's fields
    @Test
    fun mainStartsWatcherAndSchedulesMorningSummaryOnce() {
        firm()
        launch(MainActivity::class.java)
        // nextStartedService takes the oldest recorded start, so this checks that the first
        // service the launch started is the watcher.
        assertEquals(TaskWatcherService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // single() fails on zero alarms as well as on several, so the first launch must schedule
        // exactly one.
        val alarm = alarms.scheduledAlarms.single()
        // The PendingIntent shadow keeps the Intent it wraps, and that Intent names the receiver
        // class.
        assertEquals(MorningAlarmReceiver::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        val at = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(8, at.get(Calendar.HOUR_OF_DAY))
        // With DAY used as a span of milliseconds, the alarm must be the next 08:00. A launch at
        // 09:00 gives the following day's 08:00, 23 hours ahead, and a launch at 07:00 gives
        // today's 08:00, one hour ahead.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..TestSupport.DAY)

        launch(MainActivity::class.java)
        // A second launch must leave the count at 1, so scheduling again may not add a duplicate
        // alarm.
        assertEquals(1, alarms.scheduledAlarms.size)
    }

    @Suppress("DEPRECATION")
    @Test
    fun pendingOfflineWritesAreClearedOnlyWhenOnline() {
        firm()
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        OfflineSync.markQueued(app)
        // A null active network makes the device look offline.
        connectivity.setActiveNetworkInfo(null)
        launch(MainActivity::class.java)
        assertTrue(OfflineSync.hasPending(app))

        // Arguments are detailed state, network type, subtype, availability and state, which
        // together describe a connected Wi-Fi network.
        connectivity.setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED)
        )
        launch(MainActivity::class.java)
        assertFalse(OfflineSync.hasPending(app))
        // The toast must match exactly, and it is only expected after the pending flag has been
        // cleared.
        assertEquals("Offline změny jsou odeslané", toast())
    }

    @Test
    fun mainOpensEveryScreenAndSignsOut() {
        firm()
        val main = launch(MainActivity::class.java)
        // The team button is visible for the role firm() gives by default; workerSeesNoTeamButton
        // covers the other case.
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.btnAdmin).visibility)
        val buttons = mapOf(
            R.id.btnGoToHistory to HistoryActivity::class.java,
            R.id.btnGoToLeaves to LeavesActivity::class.java,
            R.id.btnGoToMemos to MemosActivity::class.java,
            R.id.btnGoToShopping to ShoppingActivity::class.java,
            R.id.btnAdmin to AdminActivity::class.java
        )
        // nextStartedActivity consumes one start per click, so a click that started an extra
        // screen would shift every later check.
        for ((id, screen) in buttons) {
            click(main.findViewById(id))
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }
        val menu = main.findViewById<MaterialToolbar>(R.id.toolbar).menu
        val menuScreens = listOf(StatsActivity::class.java, SuggestionsActivity::class.java, QuickApprovalActivity::class.java)
        // Menu items are matched by position, so the first three entries of the toolbar menu must
        // keep this order.
        menuScreens.forEachIndexed { i, screen ->
            menu.performIdentifierAction(menu.getItem(i).itemId, 0)
            assertEquals(screen.name, shadowOf(app).nextStartedActivity.component!!.className)
        }

        // Sign-out must clear the user, stop the watcher service started at launch and lead to
        // LoginActivity.
        click(main.findViewById(R.id.btnLogout))
        assertNull(auth.currentUser)
        assertEquals(TaskWatcherService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        follow(LoginActivity::class.java)
    }

    @Test
    fun workerSeesNoTeamButton() {
        firm(role = "worker")
        val main = launch(MainActivity::class.java)
        assertEquals(View.GONE, main.findViewById<View>(R.id.btnAdmin).visibility)
    }
}
