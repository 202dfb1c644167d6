package com.milevex.experiencecloud.common;

import android.content.Context;

import com.milevex.experiencecloud.http.data.HttpKt;
import com.milevex.experiencecloud.http.data.OkHttpManagerKt;

//自定义全局异常处理类
public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private static CrashHandler sInstance = new CrashHandler();
	private Thread.UncaughtExceptionHandler mDefaultCrashHandler;
	private Context mContext;

	private CrashHandler() {
	}

	public void init(Context context) {
		// The previous default handler is read before this one replaces it. A second call keeps the
		// handler captured first, so this instance never hands an exception on to itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultCrashHandler = Thread.getDefaultUncaughtExceptionHandler();
		}
		Thread.setDefaultUncaughtExceptionHandler(this);
		// The application context is kept so the singleton holds no reference to an Activity.
		mContext = context.getApplicationContext();
	}

	public static CrashHandler getInstance() {
		return sInstance;
	}

	@Override
	public void uncaughtException(Thread t, Throwable e) {
		String url,environment;
		// Any base URL without "api.example" reports to the test tracker.
		if (HttpKt.getBaseUrl().contains("api.example")){
			url = "http://bugtracker.example/bug/create";
			environment = "线上环境";
		}else {
			url = "http://test-bugtracker.example/bug/create";
			environment = "测试环境";
		}
		//将错误上传，便于定位错误
		OkHttpManagerKt.sendBUG(url, e.getMessage(), "2", environment,"CrashHandler", "FUNC");
		// The saved handler then ends the process, as it would have without this one.
		if (mDefaultCrashHandler != null) {
			mDefaultCrashHandler.uncaughtException(t, e);
		}
	}
}
