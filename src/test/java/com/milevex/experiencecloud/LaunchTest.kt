/*
 * Robolectric tests of what happens when the app starts. The launcher intent must open
 * LoginActivity, and starting the app sets up the upload context, the device metrics and the crash
 * handler. The tests cover the consent dialog and the version dialog that follows it, declining
 * consent, the order of permission requests, and how an uncaught exception is passed along. The
 * dialog tests pick dialogs by title prefix from ShadowDialog's list of shown dialogs.
 */
package com.milevex.experiencecloud

import android.app.AlertDialog
import android.content.Intent
import android.content.DialogInterface
import com.milevex.experiencecloud.common.CrashHandler
import com.milevex.experiencecloud.common.Device
import com.milevex.experiencecloud.upload.Uploader
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.login.ui.login.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun launch() = launchController().get()

    /**
     * Fails at once if the package's launcher intent names any activity other than LoginActivity.
     */
    private fun launchController(): ActivityController<LoginActivity> {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup()
    }

    /**
     * last picks the most recently shown alert dialog whose title starts with the given text, and
     * throws if there is none.
     */
    private fun dialogTitled(title: String) = ShadowDialog.getShownDialogs()
        .filterIsInstance<AlertDialog>().last { shadowOf(it).title.startsWith(title) }

    @Test
    fun launchAsksConsentOnceAndOffersTheNewVersion() {
        val activity = launch()
        // By the time the first activity is set up, the app has set the uploader's context, the
        // screen metrics and the default crash handler.
        assertTrue(Uploader.appContext === app)
        assertTrue(Device.widthPixels > 0 && Device.density > 0)
        assertTrue(Thread.getDefaultUncaughtExceptionHandler() === CrashHandler.getInstance())

        dialogTitled("服务协议").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The version dialog appears only after consent is given, and asynchronously, so it is
        // polled for.
        waitFor { ShadowDialog.getShownDialogs().any { shadowOf(it as? AlertDialog ?: return@any false).title.startsWith("发现新版本") } }
        assertEquals("1.1.0", Constant.version)
        dialogTitled("发现新版本").getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Pulls started intents until the first ACTION_VIEW, skipping the others; if none comes,
        // first throws.
        val download = generateSequence { shadowOf(activity).nextStartedActivity }.first { it.action == Intent.ACTION_VIEW }
        assertEquals(Constant.downloadApkUrl, download.dataString)

        // Clearing the shown-dialog list means the check below sees only dialogs from the second
        // launch.
        ShadowDialog.reset()
        launch()
        // Consent given once means a later launch shows no agreement dialog.
        assertTrue(ShadowDialog.getShownDialogs().none { it is AlertDialog && shadowOf(it).title.startsWith("服务协议") })
    }

    @Test
    fun decliningConsentClosesTheApp() {
        val activity = launch()
        dialogTitled("服务协议").getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun firstMissingPermissionIsRequested() {
        val controller = launchController()
        val activity = controller.get()
        assertEquals(android.Manifest.permission.CALL_PHONE, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
        shadowOf(app).grantPermissions(android.Manifest.permission.CALL_PHONE)
        // The check runs on resume, so after CALL_PHONE is granted the next missing permission,
        // RECORD_AUDIO, is requested.
        controller.pause().resume()
        assertEquals(android.Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions[0])
    }

    @Test
    fun uncaughtExceptionIsReportedToTheBugTrackerThenToTheSystemHandler() {
        launch()
        // The system's handler, as a new process has it before App starts.
        val system = mutableListOf<Throwable>()
        // Stands in for the handler a fresh process has before the app installs its own.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> system += e }
        CrashHandler.getInstance().init(app)
        // Calling init twice must still pass each crash to the earlier handler exactly once, as
        // the single entry asserted below shows.
        CrashHandler.getInstance().init(app)
        val before = Stub.count("BUG ")
        Thread { throw IllegalStateException("boom in worker") }.apply { start(); join() }
        waitFor { Stub.count("BUG ") > before }
        assertTrue(Stub.lines().last { it.startsWith("BUG ") }.endsWith("boom in worker"))
        // The crash is first reported as a BUG line and then handed to the earlier handler.
        assertEquals(listOf("boom in worker"), system.map { it.message })
    }
}
