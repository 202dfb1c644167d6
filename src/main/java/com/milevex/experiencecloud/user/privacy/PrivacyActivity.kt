/*
 * Full-screen page for one agreement. The WebView loads whatever Constant.openUrl holds at create
 * time, and the page's own title replaces the header text once it is reported. The back button
 * just finishes.
 */
package com.milevex.experiencecloud.user.privacy

import android.os.Bundle
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.user.Constant

/**
 * Shows the page at Constant.openUrl, one of the agreements in the app's assets.
 */
class PrivacyActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_privacy)
        supportActionBar?.hide()
        findViewById<ImageButton>(R.id.back_button).setOnClickListener { finish() }
        val title = findViewById<TextView>(R.id.title_textView)
        findViewById<WebView>(R.id.web_view).apply {
            webChromeClient = object : WebChromeClient() {
                override fun onReceivedTitle(view: WebView, pageTitle: String?) {
                    title.text = pageTitle
                }
            }
            // openUrl has to be set before this activity starts, as PrivacyShow does. It is read
            // only here, so a later change does not reload the page.
            loadUrl(Constant.openUrl)
        }
    }
}
