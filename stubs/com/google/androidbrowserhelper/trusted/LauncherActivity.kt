/*
 * Stand-in (stubs/) for the browser side of androidbrowserhelper's LauncherActivity, a library that
 * no registry here serves. Only what WebActivity calls and overrides: it opens the launching URL in
 * the browser with a plain VIEW intent, from onCreate when shouldLaunchImmediately() holds.
 */
package com.google.androidbrowserhelper.trusted

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle

open class LauncherActivity : Activity() {

    override fun onCreate(b: Bundle?) {
        super.onCreate(b)
        if (shouldLaunchImmediately()) launchTwa()
    }

    /** The intent's data, else the manifest's DEFAULT_URL meta-data of this activity. */
    protected open fun getLaunchingUrl(): Uri = intent?.data ?: Uri.parse(
        packageManager.getActivityInfo(componentName, PackageManager.GET_META_DATA)
            .metaData.getString("android.support.customtabs.trusted.DEFAULT_URL"))

    protected open fun shouldLaunchImmediately(): Boolean = true

    protected fun launchTwa() {
        startActivity(Intent(Intent.ACTION_VIEW, getLaunchingUrl()))
    }
}
