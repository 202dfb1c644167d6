/*
 * Robolectric tests of rules used around recording. The customer dialog checks its fields in order
 * and calls the confirm listener only once both are filled. Seconds are formatted as HH:MM:SS.
 * unauthorizedPermission reports the first permission not yet granted, taken in the order of the
 * Permission entries. The dialog is attached to a MainActivity, and the permission test changes
 * grants through the application's shadow.
 */
package com.milevex.experiencecloud

import android.Manifest.permission.CALL_PHONE
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.widget.Button
import android.widget.EditText
import com.google.android.material.textfield.TextInputLayout
import com.milevex.experiencecloud.common.ENABLED_ALL_PERMISSIONS_CODE
import com.milevex.experiencecloud.common.Permission
import com.milevex.experiencecloud.common.formatSecondsToHMS
import com.milevex.experiencecloud.common.unauthorizedPermission
import com.milevex.experiencecloud.ui.home.CustomerInfoRegistrationDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RecordRulesTest {

    @Test
    fun customerDialogRequiresTheNameThenTheLink() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var confirmed: Pair<String, String>? = null
        val dialog = CustomerInfoRegistrationDialog(activity, R.style.customer_info_registration,
            object : CustomerInfoRegistrationDialog.PressCancelListener { override fun cancel() {} },
            object : CustomerInfoRegistrationDialog.PressConfirmListener {
                override fun confirm(customer: String, link: String) { confirmed = customer to link }
            })
        dialog.show()
        val name = dialog.findViewById<TextInputLayout>(R.id.name)
        val link = dialog.findViewById<TextInputLayout>(R.id.link)
        val confirm = dialog.findViewById<Button>(R.id.confirm)

        // A name of only spaces counts as empty, and the link field is not checked until the name
        // passes.
        dialog.findViewById<EditText>(R.id.name_content).setText("  ")
        confirm.performClick()
        assertEquals("客户名称不能为空", name.error)
        assertNull(link.error)

        dialog.findViewById<EditText>(R.id.name_content).setText("王先生")
        confirm.performClick()
        assertNull(name.error)
        // Once the name is valid its error clears and the link error appears; the listener is
        // still not called.
        assertEquals("联系方式不能为空", link.error)
        assertNull(confirmed)

        dialog.findViewById<EditText>(R.id.link_content).setText("13800000000")
        confirm.performClick()
        assertNull(link.error)
        // With both fields filled the listener receives the name and the link as entered.
        assertEquals("王先生" to "13800000000", confirmed)
    }

    @Test
    fun secondsShowAsHoursMinutesSeconds() {
        assertEquals(listOf("00:00:00", "00:00:59", "00:01:00", "01:02:05"),
            listOf(0, 59, 60, 3725).map(::formatSecondsToHMS))
    }

    @Test
    fun theFirstMissingPermissionIsReportedInDeclarationOrder() {
        val app = RuntimeEnvironment.getApplication()
        // With nothing granted, CALL_PHONE is the first entry reported.
        assertEquals(CALL_PHONE, unauthorizedPermission(app).permission)
        shadowOf(app).grantPermissions(CALL_PHONE, RECORD_AUDIO)
        // With CALL_PHONE and RECORD_AUDIO granted, the next missing one is READ_PHONE_STATE with
        // code 300.
        assertEquals(READ_PHONE_STATE to 300, unauthorizedPermission(app).let { it.permission to it.code })
        // Grants the permission of every entry except the one whose code is
        // ENABLED_ALL_PERMISSIONS_CODE.
        shadowOf(app).grantPermissions(*Permission.values().filter { it.code != ENABLED_ALL_PERMISSIONS_CODE }.map { it.permission }.toTypedArray())
        // When nothing is missing, the result carries ENABLED_ALL_PERMISSIONS_CODE.
        assertEquals(ENABLED_ALL_PERMISSIONS_CODE, unauthorizedPermission(app).code)
    }
}
