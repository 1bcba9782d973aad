package com.h5.shell

import android.app.Application
import androidx.work.Configuration
import com.h5.shell.runtime.DomainRefreshWorker

class ShellApp : Application(), Configuration.Provider {

    /** WorkManager initialises itself on demand from this default configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs on every process start, so scheduling happens even without an
        // activity launch.
        DomainRefreshWorker.enqueuePeriodic(this)
    }
}
