package com.milevex.experiencecloud

import android.os.Looper
import android.provider.Settings
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.milevex.experiencecloud.common.ENABLED_ALL_PERMISSIONS_CODE
import com.milevex.experiencecloud.common.PACKAGE_ID
import com.milevex.experiencecloud.common.Permission
import com.milevex.experiencecloud.http.data.HttpResult
import com.milevex.experiencecloud.user.login.data.LoginDataSource
import com.milevex.experiencecloud.user.login.data.model.UserInfo
import keystore.AndroidKeyStoreProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The replacement servers' log (stubs/server), where the SMS stand-in prints its codes. */
object Stub {
    private val log = File(System.getProperty("stub.log"))
    fun lines(): List<String> = log.readLines()
    fun code(phone: String) = lines().last { it.startsWith("SMS $phone ") }.substringAfterLast(' ')
    fun count(prefix: String) = lines().count { it.startsWith(prefix) }
    val sessionSeconds = System.getProperty("stub.session.seconds").toLong()
}

/** Runs the main looper (virtual time) for ms. */
fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Runs the main looper until cond holds: the app's requests answer from other threads. */
fun waitFor(seconds: Int = 15, cond: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000L
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (cond()) return
        check(System.currentTimeMillis() < end) { "timed out waiting" }
        Thread.sleep(20)
    }
}

/** The host's part of a device: granted permissions, notification access, the key store. */
fun hostGrants() {
    val app = RuntimeEnvironment.getApplication()
    shadowOf(app).grantPermissions(*Permission.values()
        .filter { it.code != ENABLED_ALL_PERMISSIONS_CODE }.map { it.permission }.toTypedArray())
    Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners", "$PACKAGE_ID/$PACKAGE_ID.Listener")
    AndroidKeyStoreProvider.install()
}

/** MainActivity showing the tab of the bottom navigation's item, as a user selects it. */
fun openTab(item: Int): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get().also {
    it.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = item
    idle()
}

/** Signs in through the app's own data source, as LoginActivity does for tab 0. */
fun signIn(name: String, password: String): HttpResult<UserInfo> {
    var result: HttpResult<UserInfo>? = null
    LoginDataSource().login(1, name, password) { result = it }
    waitFor { result != null }
    return result!!
}

/** What a microphone would have written: AAC ADTS frames (16 kHz) lasting the given seconds. */
fun adts(seconds: Int): ByteArray {
    val frames = seconds * 16000 / 1024 + 1
    val frame = byteArrayOf(0xFF.toByte(), 0xF1.toByte(), 0x60, 0x40, 0x00, 0xFF.toByte(), 0xFC.toByte())
    frame[4] = (7 shr 3).toByte()
    frame[5] = (((7 and 7) shl 5) or 0x1F).toByte()
    return ByteArray(frames * 7) { frame[it % 7] }
}
