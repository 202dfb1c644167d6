/*
 * Robolectric test of the mine tab. It checks that the tab shows the signed-in user's name and
 * phone, and that the agreement link opens PrivacyActivity on the URL kept in Constant.openUrl. It
 * then checks that logout still works after the tab has been left and reopened. The link is driven
 * by calling the text's single ClickableSpan directly instead of a touch event.
 */
package com.milevex.experiencecloud

import android.text.Spanned
import android.text.style.ClickableSpan
import android.webkit.WebView
import android.widget.TextView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.login.ui.login.LoginActivity
import com.milevex.experiencecloud.user.privacy.PrivacyActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MineTest {
    @Test
    fun mineShowsTheUserOpensTheAgreementAndLogsOut() {
        signIn("zhangsan", "123456")
        val activity = openTab(R.id.navigation_mine)
        assertEquals("张三", activity.findViewById<TextView>(R.id.username).text.toString())
        assertEquals("13800138000", activity.findViewById<TextView>(R.id.phone).text.toString())

        val server = activity.findViewById<TextView>(R.id.server)
        val text = server.text as Spanned
        assertEquals("服务协议", text.toString())
        // single throws unless the text carries exactly one clickable span.
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(server)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(PrivacyActivity::class.java.name, intent.component!!.className)
        // Clicking the link sets Constant.openUrl to the bundled agreement page before
        // PrivacyActivity starts.
        assertEquals("file:///android_asset/user_agreement.html", Constant.openUrl)
        val page = Robolectric.buildActivity(PrivacyActivity::class.java, intent).setup().get()
        // PrivacyActivity loads whatever Constant.openUrl holds when it is created.
        assertEquals(Constant.openUrl, shadowOf(page.findViewById<WebView>(R.id.web_view)).lastLoadedUrl)

        // Away to another tab and back: the new view of the tab still takes the logout's answer.
        val nav = activity.findViewById<BottomNavigationView>(R.id.nav_view)
        nav.selectedItemId = R.id.navigation_home
        idle()
        nav.selectedItemId = R.id.navigation_mine
        idle()
        // Taken after the tab is reopened, so exactly one logout request is expected from the new
        // view.
        val logouts = Stub.count("LOGOUT zhangsan")
        activity.findViewById<TextView>(R.id.logout).performClick()
        waitFor { activity.isFinishing }
        assertEquals(logouts + 1, Stub.count("LOGOUT zhangsan"))
        assertEquals("退出成功", ShadowToast.getTextOfLatestToast())
        // A successful logout finishes MainActivity and starts LoginActivity.
        assertEquals(LoginActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }
}
