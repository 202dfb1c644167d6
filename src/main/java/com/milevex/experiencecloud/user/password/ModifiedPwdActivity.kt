/*
 * Shows the confirmation screen reached after ResetPwdActivity reports a successful reset, with a
 * fixed title and the status bar tinted colorPrimary.
 */
package com.milevex.experiencecloud.user.password

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.milevex.experiencecloud.R

class ModifiedPwdActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pwd_modified)
        supportActionBar?.hide();
        // The top back arrow is hidden, leaving the MaterialButton below as the only on-screen way
        // to close this screen.
        findViewById<ImageButton>(R.id.back_button).visibility = View.GONE
        findViewById<TextView>(R.id.title_textView).apply {
            text = "修改成功"
        }
        findViewById<MaterialButton>(R.id.back).setOnClickListener {
            this@ModifiedPwdActivity.finish()
        }
        window.apply {
            // 由窗口绘制状态栏背景并设置状态栏颜色
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(this@ModifiedPwdActivity, R.color.colorPrimary)
        }
    }

}
