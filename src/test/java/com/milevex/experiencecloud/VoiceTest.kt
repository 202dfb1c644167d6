/*
 * Robolectric test of voiceprint enrolment in VoicingActivity. The test writes three takes into
 * the activity's "voices" folder, with the second left empty, and drives the countdowns and takes
 * with virtual time. Uploads go one at a time, and the empty file stops them with a failure
 * dialog. Refilling that file and pressing retry sends the rest. The sent takes are checked
 * through the stub log's VOICE lines, and a new sign-in then confirms User.hasVoice.
 */
package com.milevex.experiencecloud

import android.widget.Button
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.user.data.User
import com.milevex.experiencecloud.user.voiceprint.VoicingActivity
import com.milevex.experiencecloud.user.voiceprint.ui.VerifiedFailureDialog
import com.milevex.experiencecloud.user.voiceprint.ui.VerifiedSuccessDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class VoiceTest {

    private fun voiceLines() = Stub.lines().filter { it.startsWith("VOICE wangwu ") }

    @Test
    fun threeTakesUploadInTurnAndRetryResumesAtTheFailedFile() {
        // Sign-in comes first, since the activity works for the signed-in user.
        assertTrue(signIn("wangwu", "abcdef") is HttpResult.Success)
        val before = voiceLines().size
        val activity = Robolectric.buildActivity(VoicingActivity::class.java).setup().get()
        val dir = activity.getExternalFilesDir("voices")!!
        // The microphone's part: takes of different lengths, the second one empty for now.
        val takes = (1..3).map { File(dir, "$it.aac") }
        takes[0].writeBytes(adts(1))
        takes[1].writeBytes(ByteArray(0))
        takes[2].writeBytes(adts(3))

        ShadowChoreographer.setFrameDelay(Duration.ofMillis(250)) // a slower display: fewer animation frames
        // Three times: 5 s countdown (plus the timer's extra second), then a 12 s take.
        repeat(3) { idle(6_000); idle(12_500) }
        // Each upload after a success starts half a second later.
        waitFor { idle(500); ShadowDialog.getShownDialogs().any { it is VerifiedFailureDialog && it.isShowing } }
        assertEquals("文件为空", ShadowToast.getTextOfLatestToast())
        // Only the first take reached the server: one new VOICE line.
        assertEquals(before + 1, voiceLines().size)

        // The file is refilled before retry, so the resent second take has adts(2)'s size.
        takes[1].writeBytes(adts(2))
        val failure = ShadowDialog.getShownDialogs().filterIsInstance<VerifiedFailureDialog>().last()
        failure.findViewById<Button>(R.id.button).performClick()
        waitFor { idle(500); ShadowDialog.getShownDialogs().any { it is VerifiedSuccessDialog } }
        // Each VOICE line yields its fourth field (a flag) and its fifth field (a byte count).
        val sent = voiceLines().drop(before).map { it.split(' ').let { p -> p[3] to p[4].toLong() } }
        // The expected result is exactly three lines in file order. The flag is "true" only on the
        // third, and each size is that file's current length, so the first take was not sent again
        // and the second was sent from its refilled bytes.
        assertEquals(takes.mapIndexed { i, f -> (if (i == 2) "true" else "false") to f.length() }, sent)

        // After success the activity starts MainActivity, then finishes.
        waitFor(5) { shadowOf(activity).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
        waitFor { activity.isFinishing }

        assertTrue(signIn("wangwu", "abcdef") is HttpResult.Success)
        // hasVoice is checked after a fresh sign-in, so the server's answer sets it.
        assertTrue(User.hasVoice)
    }
}
