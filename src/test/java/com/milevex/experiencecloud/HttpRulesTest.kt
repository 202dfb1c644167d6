/*
 * Robolectric tests of the HTTP layer. They cover renewal of an expired session, the map a failed
 * POST hands to its callback, and how validateResult turns a response code or a transport error
 * into an Http result. token() turns TokenViewModel's callback into a return value by polling
 * until the callback has run. The session test relies on Stub.sessionSeconds and sleeps for real
 * time, so it takes at least that long.
 */
package com.milevex.experiencecloud

import com.github.kittinunf.fuel.core.FuelError
import com.milevex.experiencecloud.http.data.Http
import com.milevex.experiencecloud.http.data.HttpResponse
import com.milevex.experiencecloud.http.data.HTTP_SERVER_ERROR
import com.milevex.experiencecloud.http.data.OkHttpManager
import com.milevex.experiencecloud.http.data.ResultCallback
import com.milevex.experiencecloud.http.data.baseUrl
import com.milevex.experiencecloud.http.data.validateResult
import com.milevex.experiencecloud.upload.TokenResult
import com.milevex.experiencecloud.upload.TokenViewModel
import com.milevex.experiencecloud.user.data.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import okhttp3.Request
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HttpRulesTest {
    /**
     * Blocks through waitFor until getOSSInfo calls back, then returns that result.
     */
    private fun token(): TokenResult {
        var result: TokenResult? = null
        TokenViewModel().getOSSInfo { result = it }
        waitFor { result != null }
        return result!!
    }

    @Test
    fun expiredSessionSignsInAgain() {
        signIn("lisi", "654321")
        val cookie = User.cookie!!
        assertTrue(token().success)
        // Sleeps one second past the stub's session length so the saved cookie is expired for the
        // next call.
        Thread.sleep((Stub.sessionSeconds + 1) * 1000)
        val logins = Stub.count("LOGIN lisi")
        val expired = token()
        assertFalse(expired.success)
        // The expired call fails with the same text that validateResult gives for code 419.
        assertEquals("服务器开小差了，请2秒后重试", expired.message)
        // The sign-in happens in the background after the failed call, so the test waits for a new
        // LOGIN line and a cookie.
        waitFor { Stub.count("LOGIN lisi") > logins && User.cookie != null }
        assertNotEquals(cookie, User.cookie)
        assertTrue(token().success)
    }

    @Test
    fun logRequestsHandEveryAnswerToTheCallback() {
        signIn("lisi", "654321")
        var answer: Map<*, *>? = null
        // A status text with a space: 404 Not Found.
        OkHttpManager.postAsync(baseUrl + "no/such/path", mapOf(), object : ResultCallback<Map<String, Any>>() {
            override fun onError(request: Request, exception: Exception) = false
            override fun onResponse(response: Map<String, Any>) = true.also { answer = response }
        })
        waitFor { answer != null }
        // Both words of the status text are kept, issuccess is false, and the code compares equal
        // only as the Double 404.0.
        assertEquals(listOf("Not Found", false, 404.0), listOf(answer!!["message"], answer!!["issuccess"], answer!!["code"]))
    }

    @Test
    fun validateResultBranches() {
        fun answer(code: String) = HttpResponse(code, "m$code", mapOf<String, Any>())
        assertEquals(Http(true, "m0"), validateResult(answer("0"), null))
        assertEquals(Http(false, "m-1"), validateResult(answer("-1"), null))
        assertEquals(Http(false, "m420"), validateResult(answer("420"), null))
        assertEquals(Http(false, "m7"), validateResult(answer("7"), null))
        // 419 is the one failing code whose server message is replaced by the fixed retry text;
        // -1, 420 and 7 keep their own messages.
        assertEquals(Http(false, "服务器开小差了，请2秒后重试"), validateResult(answer("419"), null))
        // A transport error makes the result fail and carry the error's text, even when the
        // response code is 0.
        val transport = validateResult(answer("0"), FuelError.wrap(Exception("x")))
        assertFalse(transport.success)
        assertTrue(transport.message!!.contains("x"))
        // With neither a response nor an error, the result falls back to HTTP_SERVER_ERROR.
        assertEquals(Http(false, HTTP_SERVER_ERROR), validateResult(null, null))
    }
}
