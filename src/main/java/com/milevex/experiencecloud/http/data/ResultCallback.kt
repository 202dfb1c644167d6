package com.milevex.experiencecloud.http.data

import okhttp3.Request
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

/**
 * OkHttpManager's callback. mType is the subclass's type argument T, which Gson builds the answer
 * as.
 */
abstract class ResultCallback<T> {
    val mType: Type = (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[0]

    abstract fun onError(request: Request, exception: Exception): Boolean

    abstract fun onResponse(response: T): Boolean
}
