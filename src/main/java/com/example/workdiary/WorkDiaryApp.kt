/*
 * Runs CompanyData.init once per process, before any activity is created.
 */
package com.example.workdiary

import android.app.Application

class WorkDiaryApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CompanyData.init(this)
    }
}
