/*
 * Robolectric tests that drive MainActivity's record control through the UI: start, pause, resume,
 * complete and upload. Each recording test signs in with signIn and sets up the device with
 * hostGrants before open(), then works the screen with the helpers below. No microphone runs, so
 * the test writes the audio file itself with adts(7) and registers its duration through
 * ShadowMediaMetadataRetriever. Results are checked in the visible texts, in toasts, in the stub
 * servers' log (Stub.lines) and in the signed-in user's RecordingDB row. Recorder is shared by the
 * whole process, so stopLeftRecording stops it after each test.
 */
package com.milevex.experiencecloud

import android.media.MediaMetadataRetriever.METADATA_KEY_DURATION
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.milevex.experiencecloud.audio.RECState
import com.milevex.experiencecloud.audio.Recorder
import com.milevex.experiencecloud.ui.files.FilesFragment
import com.milevex.experiencecloud.ui.files.data.RecordingDB
import com.milevex.experiencecloud.ui.home.CustomerInfoRegistrationDialog
import com.milevex.experiencecloud.ui.home.HomeFragment
import com.milevex.experiencecloud.ui.mine.MineFragment
import com.milevex.experiencecloud.user.data.User
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordTest {
    /**
     * Set by open(); text, click, shown and db all read it, so open() must run before any of them.
     */
    private lateinit var main: MainActivity

    private fun open(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also { main = it }
    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.nav_host_container)
    /**
     * Opens a RecordingDB on the activity for User.userId, runs read on it, closes it and returns
     * what read gave; row(path) is read as nullable and unwrapped with !! by its callers.
     */
    private fun <T> db(read: RecordingDB.() -> T) = RecordingDB(main, User.userId).let { it.read().also { _ -> it.close() } }
    private fun row(path: String) = db { loadRecordingWithPath(path) }

    /** Records about a second and pauses; the microphone's part writes 7 s of audio. */
    private fun recordAndPause(): String {
        click(R.id.control)
        idle(1000)
        click(R.id.control)
        // The path is read after the pause, so it is this take's file; its bytes become the 7 s of
        // ADTS that later checks compare against adts(7).size.
        return Recorder.audioPath.also { File(it).writeBytes(adts(7)) }
    }

    /** Recorder is a process-wide object: don't leave a recording running for the next test. */
    @After
    fun stopLeftRecording() {
        if (Recorder.state != RECState.Stop) Recorder.stopRecording("")
    }

    @Test
    fun bottomNavigationShowsTheThreeTabs() {
        open()
        // Home is the tab shown on launch, before any item is selected.
        assertTrue(shown() is HomeFragment)
        val nav = main.findViewById<BottomNavigationView>(R.id.nav_view)
        // Setting selectedItemId acts like a user tap, and idle() lets the fragment change run
        // before the check.
        nav.selectedItemId = R.id.navigation_files
        idle()
        assertTrue(shown() is FilesFragment)
        nav.selectedItemId = R.id.navigation_mine
        idle()
        assertTrue(shown() is MineFragment)
    }

    @Test
    fun recordStartsPausesAndResumesWithARunningClock() {
        signIn("zhangsan", "123456")
        hostGrants()
        open()
        // The log size before the test, so the final check only looks at lines this test caused.
        val logged = Stub.lines().size
        click(R.id.control)
        assertEquals("正在录音", text(R.id.record_status))
        idle(3000)
        // Three virtual seconds from idle(3000) give three ticks: 00:00:03.
        assertEquals("00:00:03", text(R.id.duration))
        assertTrue(db { loadAll() }.any { it.absPath == Recorder.audioPath })

        click(R.id.control)
        assertEquals("暂停中", text(R.id.record_status))
        val complete = main.findViewById<ImageButton>(R.id.complete)
        assertTrue(complete.visibility == View.VISIBLE && complete.isEnabled)
        idle(3000)
        // While paused, three more virtual seconds leave the clock unchanged.
        assertEquals("00:00:03", text(R.id.duration))
        Thread.sleep(1000) // HomeFragment's tick guard reads the wall clock: let it move as the user waits

        click(R.id.control)
        assertEquals("正在录音", text(R.id.record_status))
        idle(1500)
        // After resuming, 1.5 s holds one whole tick, so 3 + 1 = 00:00:04.
        assertEquals("00:00:04", text(R.id.duration))
        // A pause and resume inside one tick keeps one tick a second.
        Thread.sleep(1000)
        click(R.id.control)
        idle(200)
        click(R.id.control)
        idle(1000)
        // Pausing for 200 ms and resuming, then waiting 1000 ms, moves 4 to 5, neither skipping
        // nor repeating a second.
        assertEquals("00:00:05", text(R.id.duration))
        val steps = listOf("开始录音", "暂停录音", "继续录音")
        // Log lines are space-separated as "LOG <user> <step> …"; the steps arrive from background
        // requests, so this waits until start, pause and resume have all been logged, in any
        // order.
        waitFor { Stub.lines().drop(logged).map { it.split(' ') }.filter { it[0] == "LOG" && it[1] == "zhangsan" }.map { it[2] }.containsAll(steps) }
    }

    @Test
    fun completeAsksTheCustomerThenUploads() {
        signIn("zhangsan", "123456")
        hostGrants()
        open()
        val path = recordAndPause()
        // Without this registered 7000 ms, the app reads a duration of 0 and refuses the upload,
        // as the next test shows.
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "7000")
        click(R.id.complete)
        // For this account, complete opens the customer dialog; the upload only starts once it is
        // confirmed.
        val dialog = ShadowDialog.getLatestDialog() as CustomerInfoRegistrationDialog
        dialog.findViewById<EditText>(R.id.name_content).setText("王先生")
        dialog.findViewById<EditText>(R.id.link_content).setText("13800000000")
        dialog.findViewById<Button>(R.id.confirm).performClick()

        waitFor { ShadowToast.getTextOfLatestToast() == "上传成功" }
        val name = File(path).name
        assertTrue(Stub.lines().any { it.startsWith("PUT ") && it.endsWith("/$name ${adts(7).size}") })
        assertTrue(Stub.lines().any { it.startsWith("UPLOAD zhangsan $name ") })
        // The row for the path is marked uploaded (1) once the upload succeeds.
        assertEquals(1, row(path)!!.uploaded)
    }

    @Test
    fun typeTwoUploadsWithoutTheDialogAndAZeroDurationIsRefused() {
        // This account goes straight to the upload when complete is pressed, with no customer
        // dialog.
        signIn("lisi", "654321")
        hostGrants()
        open()
        val silent = recordAndPause()   // no duration registered: the host reads 0
        click(R.id.complete)
        // One idle() is enough before the check, so the zero-duration refusal is shown on the main
        // looper without waiting for a server.
        idle()
        assertEquals("文件时长为0,上传失败", ShadowToast.getTextOfLatestToast())

        val path = recordAndPause()
        ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_DURATION, "7000")
        click(R.id.complete)
        waitFor { ShadowToast.getTextOfLatestToast() == "上传成功" }
        assertTrue(ShadowDialog.getShownDialogs().none { it is CustomerInfoRegistrationDialog })
        // The refused file must never have reached the UPLOAD request.
        assertTrue(Stub.lines().none { it.startsWith("UPLOAD lisi ${File(silent).name} ") })
        assertTrue(Stub.lines().any { it.startsWith("UPLOAD lisi ${File(path).name} ") })
        assertEquals(1, row(path)!!.uploaded)
    }
}
