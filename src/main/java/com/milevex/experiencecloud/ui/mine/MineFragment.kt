/*
 * Builds the profile screen. It shows the user's name and phone from MineViewModel, two underlined
 * grey links that open PrivacyActivity with a URL placed in Constant.openUrl, a logout button, and
 * a tap target that opens DataCenterActivity. The inflated view is held in rootView and built only
 * when that field is null; onDestroyView clears it. Logout runs through the view model, and its
 * result either opens LoginActivity and finishes the host activity, or shows the failure message.
 * The status bar colour is applied again on every onCreateView.
 */
package com.milevex.experiencecloud.ui.mine

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.UnderlineSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.milevex.experiencecloud.R
import com.milevex.experiencecloud.common.DLog
import com.milevex.experiencecloud.common.NORMAL_GREY_COLOR
import com.milevex.experiencecloud.common.showToast
import com.milevex.experiencecloud.ui.mine.ui.MineViewModel
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.datacenter.DataCenterActivity
import com.milevex.experiencecloud.user.login.ui.login.LoginActivity
import com.milevex.experiencecloud.user.privacy.PrivacyActivity
import com.milevex.experiencecloud.version.PrivacyShow

class MineFragment : Fragment() {
    private var dataCenterWrap: FrameLayout? = null
    private val mineViewModel: MineViewModel by viewModels()
    private var logout: Button? = null
    private var rootView: View? = null
    private var myDataImage: ImageView? = null
    private var myDataTextView: TextView? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept until onDestroyView, so views, spans, observers and listeners
        // are set up again for each new view, and the observers follow its lifecycle.
        if (rootView == null) {
            DLog.log("MineFragment: fetch rootView from recreate")
            rootView = inflater.inflate(R.layout.fragment_mine, container, false)
            val userName = rootView!!.findViewById<TextView>(R.id.username)
            val phone = rootView!!.findViewById<TextView>(R.id.phone)
            val server = rootView!!.findViewById<TextView>(R.id.server)
            val privacy = rootView!!.findViewById<TextView>(R.id.privacy)
            val version = rootView!!.findViewById<TextView>(R.id.version)
            version.text = "Version 1.0.19"
            logout = rootView!!.findViewById(R.id.logout)
            myDataImage = rootView!!.findViewById(R.id.datacenter)
            myDataTextView = rootView!!.findViewById(R.id.mydata)
            dataCenterWrap = rootView!!.findViewById(R.id.datacenter_wrap)
            // Stores the data-center icon and label in Constant's shared fields, so they can be
            // reached outside this fragment.
            Constant.imageView = myDataImage
            Constant.textView = myDataTextView

            mineViewModel.info.observe(viewLifecycleOwner, Observer {
                userName.text = it.name
                phone.text = it.phone
            })
            // Requested after the observer is attached; name and phone reach the screen only
            // through info.
            mineViewModel.displayUserInfo()

            val serviceAgreement = SpannableStringBuilder("服务协议");
            // The range 0 to 4 covers all four characters of the text, so the whole label is
            // clickable.
            serviceAgreement.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    // The target URL is passed through Constant.openUrl rather than an intent
                    // extra, so it must be set before startActivity.
                    Constant.openUrl = PrivacyShow.USER_AGREEMENT_URL
                    val intent = Intent(context, PrivacyActivity::class.java)
                    context!!.startActivity(intent)
                }
            }, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            serviceAgreement.setSpan(object : UnderlineSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor(NORMAL_GREY_COLOR)
                    ds.isUnderlineText = true
                }
            }, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            // A transparent highlight hides the tap background, and LinkMovementMethod is what
            // lets the TextView pass touches to the ClickableSpan.
            server.highlightColor = Color.TRANSPARENT
            server.text = serviceAgreement
            server.movementMethod = LinkMovementMethod.getInstance()

            // Follows the same pattern as the service link and differs only in its text and the
            // URL stored in Constant.openUrl.
            val privacyPolicy = SpannableStringBuilder("隐私政策");
            privacyPolicy.setSpan(object : ClickableSpan() {
                override fun onClick(widget: View) {
                    Constant.openUrl = PrivacyShow.PRIVACY_POLICY_URL
                    val intent = Intent(context, PrivacyActivity::class.java)
                    context!!.startActivity(intent)
                }
            }, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacyPolicy.setSpan(object : UnderlineSpan() {
                override fun updateDrawState(ds: TextPaint) {
                    ds.color = Color.parseColor(NORMAL_GREY_COLOR)
                    ds.isUnderlineText = true
                }
            }, 0, 4, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            privacy.highlightColor = Color.TRANSPARENT
            privacy.text = privacyPolicy
            privacy.movementMethod = LinkMovementMethod.getInstance()

            mineViewModel.logoutResult.observe(viewLifecycleOwner, Observer {
                // On success, LoginActivity starts and the host activity finishes. A failure with
                // a null message shows nothing and leaves the button disabled.
                if (it.success) {
                    requireActivity().showToast("退出成功")
                    startActivity(Intent(requireActivity(), LoginActivity::class.java))
                    requireActivity().finish()
                } else {
                    it.message?.let { it1 -> requireActivity().showToast(it1) }
                }
            })
            logout?.run {
                this.isEnabled = true
                setOnClickListener {
                    // Disabling on click blocks repeated logout requests. Apart from the setup
                    // just above, only onResume sets the button back to enabled.
                    this.isEnabled = false
                    mineViewModel.logout()
                }
            }
        } else {
            DLog.log("MineFragment: fetch rootView from cache")
        }
        // Runs on both the fresh and the cached path, so returning to this screen restores the
        // primary status bar colour; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is needed for
        // statusBarColor to take effect.
        requireActivity().window.run {
            addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            statusBarColor = ContextCompat.getColor(requireContext(), R.color.colorPrimary)
        }
        return rootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        rootView = null
    }

    override fun onResume() {
        super.onResume()
        // Replaces the reference taken from rootView with a lookup through the activity's view
        // hierarchy; the !! throws if there is no activity or no view with that id.
        dataCenterWrap = activity?.findViewById(R.id.datacenter_wrap)
        dataCenterWrap!!.setOnClickListener {
            startActivity(Intent(requireActivity(), DataCenterActivity::class.java))
        }
        // Re-enables a logout button that a click disabled, for example after a failed logout.
        logout?.isEnabled = true
    }
}
