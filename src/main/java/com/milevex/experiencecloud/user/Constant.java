/*
 * Process-wide static values shared across the app: version strings, the session string sent as a
 * Cookie, endpoint URLs and references to progress and text views. Each URL is concatenated from
 * HttpKt.getBaseUrl() once, when the class is initialized, so it keeps the base URL returned at
 * that moment.
 */
package com.milevex.experiencecloud.user;

import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.milevex.experiencecloud.http.data.HttpKt;

public class Constant {
    public static String openUrl = "";
    public static String version = "1.0.0";    //当前app版本名称
    public static String versionCode = "1";    //当前app版本号
    public static String updateContent = "";   //app更新时的内容信息
    public static String downloadApkUrl = HttpKt.getBaseUrl() + "app/qrcodeUrl";
    public static String updateAppUrl = HttpKt.getBaseUrl() + "app/appVersion?type=android";
    public static String uploadLogUrl = HttpKt.getBaseUrl() + "log/add";
    /**
     * Read by HttpPassValue and attached unchanged as the Cookie header of every POST it sends.
     */
    public static String requestSession = "";       //请求时作为Cookie携带的session
    /**
     * These view references stay null until something assigns them.
     */
    public static ImageView imageView = null;
    public static TextView textView = null;
    public static ProgressBar fileProgress = null;
    public static TextView fileHint = null;
    public static ProgressBar homeProgress = null;
    public static TextView homeHint = null;
    public static String firstPartDataUrl = HttpKt.getBaseUrl() + "data/index";
    public static String twoPartDataUrl = HttpKt.getBaseUrl() + "data/column";
    public static String threePartDataUrl = HttpKt.getBaseUrl() + "data/rank";
}
