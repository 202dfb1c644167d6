/*
 * Sends one form-encoded POST and returns the response body as a UTF-8 string, or null if any
 * exception occurs. Each call builds its own HTTPS client restricted to TLSv1.2, attaches
 * Constant.requestSession as the Cookie header and closes the client when done.
 */
package com.milevex.experiencecloud.user.datacenter.utils;

import com.milevex.experiencecloud.user.Constant;

import cz.msebera.android.httpclient.client.entity.UrlEncodedFormEntity;
import cz.msebera.android.httpclient.client.methods.CloseableHttpResponse;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.conn.ssl.SSLConnectionSocketFactory;
import cz.msebera.android.httpclient.conn.ssl.SSLContexts;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClients;
import cz.msebera.android.httpclient.message.BasicNameValuePair;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

public class HttpPassValue {
    /**
     * Values go through String.valueOf, so a null map value is sent as the text "null"; parameter
     * order follows the map's iteration order.
     */
    public static String HttppostResponse(String url, Map<String, String> map) {
        SSLContext sslcontext = null;
        try {
            // A failure here is only printed, and the method carries on with whatever sslcontext
            // holds.
            sslcontext = SSLContexts.custom().build();
        } catch (Exception e) {
            e.printStackTrace();
        }
        //注意此处要指定TLS的版本
        final SSLConnectionSocketFactory factory = new SSLConnectionSocketFactory(sslcontext, new String[]{"TLSv1.2"}, null,
                SSLConnectionSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);

        // A new client per call means no connections are pooled or reused between calls.
        CloseableHttpClient httpclient = HttpClients.custom().setSSLSocketFactory(factory).build();
        HttpPost post = new HttpPost(url);
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");
        post.addHeader("Cookie", Constant.requestSession);
        // Each call fills its own list, so requests on other threads keep their own bodies.
        List<BasicNameValuePair> list = new ArrayList<>();
        for (String key : map.keySet()) {
            list.add(new BasicNameValuePair(key, String.valueOf(map.get(key))));
        }
        // The client and its response are closed once the body has been read, or on failure.
        try (CloseableHttpClient client = httpclient) {
            post.setEntity(new UrlEncodedFormEntity(list, "utf-8"));
            try (CloseableHttpResponse response = client.execute(post)) {
                return EntityUtils.toString(response.getEntity(), "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Callers must check for null before parsing, since every failure, from encoding to
            // network, ends here.
            return null;
        }
    }
}
