/*
 * Checks that starting ShellApp, the application Robolectric creates here, leaves exactly one
 * unique periodic work item named h5-shell-domain-refresh, running every 6 hours and only on a
 * connected network. It also checks that a later enqueuePeriodic keeps that work rather than
 * replacing it.
 */
package com.h5.shell

import androidx.work.NetworkType
import androidx.work.WorkManager
import com.h5.shell.runtime.DomainRefreshWorker
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ShellAppTest {

    /** Starting the application leaves the refresh scheduled once, kept across restarts. */
    @Test
    fun appStartSchedulesUniquePeriodicRefresh() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals(ShellApp::class.java, app.javaClass)
        val workManager = WorkManager.getInstance(app)
        val infos = workManager.getWorkInfosForUniqueWork("h5-shell-domain-refresh").get()
        assertEquals(1, infos.size)
        assertEquals(TimeUnit.HOURS.toMillis(6), infos[0].periodicityInfo!!.repeatIntervalMillis)
        assertEquals(NetworkType.CONNECTED, infos[0].constraints.requiredNetworkType)

        DomainRefreshWorker.enqueuePeriodic(app)
        val again = workManager.getWorkInfosForUniqueWork("h5-shell-domain-refresh").get()
        // The same work id after a second enqueue shows the existing work was kept, not replaced.
        assertEquals(listOf(infos[0].id), again.map { it.id })
    }
}
