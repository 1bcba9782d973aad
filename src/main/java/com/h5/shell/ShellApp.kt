package com.h5.shell

import android.app.Application
import com.h5.shell.runtime.DomainRefreshWorker

class ShellApp : Application() {

    override fun onCreate() {
        super.onCreate()
        // Application.onCreate runs on every process start, so scheduling happens even without an
        // activity launch.
        DomainRefreshWorker.enqueuePeriodic(this)
    }
}
