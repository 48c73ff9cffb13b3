/*
 * Robolectric tests of where the splash screen leads: each test builds SplashActivity, runs the
 * main looper and reads which activity it started through the activity's shadow. The first test
 * stores an event through DatabaseHandler, expects it to be readable through DataHandler once
 * EventsActivity has opened, and then, with that event deleted, expects a second splash to open
 * NoInfoActivity. The second test runs setup with RxJava's new-thread scheduler made inline, then
 * checks that nothing starts until the main looper is idled.
 */
package com.dorteren.gift.secret

import android.content.Intent
import android.os.Looper
import com.dorteren.gift.secret.activities.EventsActivity
import com.dorteren.gift.secret.activities.NoInfoActivity
import com.dorteren.gift.secret.database.DataHandler
import com.dorteren.gift.secret.database.DatabaseHandler
import com.dorteren.gift.secret.entities.Event
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    // Starts the splash and waits (at most 10 s) for the screen it opens after its delay.
    private fun nextScreen(): String? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // The splash opens its next screen only after a delay, so one idle() is not enough: each
        // pass runs what the main looper has queued, checks for a start, then sleeps 100 ms.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            val next: Intent? = shadowOf(splash).nextStartedActivity
            if (next != null) return next.component!!.className
            Thread.sleep(100)
        }
        // Null means nothing started within 10 s, and the equality checks in the test then fail.
        return null
    }

    // J1
    @Test
    fun copiesOldEventsOnceThenOpensEventsOrNoInfo() {
        // The event is written through DatabaseHandler and read back through DataHandler, so the
        // title check below passes only if the splash carried it across.
        DatabaseHandler(RuntimeEnvironment.getApplication()).addEvent(Event(_id = 4, _title = "Navidad"))
        assertEquals(EventsActivity::class.java.name, nextScreen())
        assertEquals(listOf("Navidad"), DataHandler.getAllEvents().map { it._title })

        // With the only event gone, the next splash must open NoInfoActivity, so the copied event
        // must not come back.
        DataHandler.deleteEvent(DataHandler.getAllEvents()[0])
        assertEquals(NoInfoActivity::class.java.name, nextScreen())
    }

    // J1: the next screen opens on the main thread, so not before the main looper runs.
    @Test
    fun nextScreenOpensOnTheMainThread() {
        RxJavaPlugins.setNewThreadSchedulerHandler { Schedulers.trampoline() }
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Reset straight after setup, so only work scheduled during setup runs inline on the test
        // thread.
        RxJavaPlugins.reset()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        // Sleeps in 20 ms steps while the main looper has nothing queued and nothing has started,
        // for at most 10 s.
        while (looper.isIdle && shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < end) Thread.sleep(20)
        // The start has not happened yet because it waits on the main looper, which has not run
        // since setup.
        assertNull(shadowOf(splash).peekNextStartedActivity())
        looper.idle()
        assertEquals(NoInfoActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}
