/*
 * Fills app-wide singletons once at process start: the application context for Uploader and User,
 * the stored cookie as the request session, and the screen metrics for Device. It then installs
 * the crash handler.
 */
package com.milevex.experiencecloud

import android.app.Application
import com.milevex.experiencecloud.common.CrashHandler
import com.milevex.experiencecloud.common.Device
import com.milevex.experiencecloud.upload.Uploader
import com.milevex.experiencecloud.user.Constant
import com.milevex.experiencecloud.user.data.User

class App : Application() {

    override fun onCreate() {
        super.onCreate()
        Uploader.appContext = this
        // Must come before the next line, which reads User.cookie through this context.
        User.context = this
        Constant.requestSession = User.cookie ?: ""
        resources.displayMetrics.let {
            Device.widthPixels = it.widthPixels
            Device.heightPixels = it.heightPixels
            Device.density = it.density
        }
        CrashHandler.getInstance().init(this)
    }
}
