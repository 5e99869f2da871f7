/*
 * Builds one shared OkHttpClient with fixed timeouts, a connection pool, two interceptors and a
 * common header set, and sends form-encoded requests through it, either asynchronously or
 * blocking. getInstance creates the single manager lazily. Each send copies the shared headers
 * into a new request, and all senders except execute first pass the URL through addRequestId.
 * Requests go through DomainInterceptor for host switching, then through the network interceptor
 * that tags responses with the connected server address.
 */
package com.eltator.gamesdk.okhttp3;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebSettings;

import com.commom.othernet.okhttp3.Callback;
import com.commom.othernet.okhttp3.ConnectionPool;
import com.commom.othernet.okhttp3.Headers;
import com.commom.othernet.okhttp3.Interceptor;
import com.commom.othernet.okhttp3.MediaType;
import com.commom.othernet.okhttp3.OkHttpClient;
import com.commom.othernet.okhttp3.Request;
import com.commom.othernet.okhttp3.RequestBody;
import com.commom.othernet.okhttp3.Response;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.net.utilss.MD5;
import com.eltator.gamesdk.utils.LogUtil;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 统一OkHttp3请求头、域名拦截和配置
 */

public class OkHttpManger {

    /**
     * volatile, so the double-checked creation in getInstance hands other threads a fully built
     * manager.
     */
    private static volatile OkHttpManger instance = null;
    private String encode = "utf-8";
    private String method = "POST";
    public static int PostMethod = 1;
    public static int GetMethod = 2;
    private Headers.Builder headers;
    private String url = "";
    private int readTimeout = 10 * 1000;
    private int connectTimeout = 8 * 1000;
    private int writeTimeout = 10 * 1000;
    //okhttp客户端
    private static OkHttpClient okHttpClient;

    /**
     * Each construction rebuilds the static client and the headers, and getInstance is the path
     * that keeps this to a single construction.
     */
    public OkHttpManger() {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                .connectionPool(new ConnectionPool(10, 10, TimeUnit.SECONDS))
                .sslSocketFactory(new SSLSocketClient().getSSLSocketFactory())
                .hostnameVerifier(new SSLSocketClient().getHostnameVerifier())
                .addNetworkInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Request request = chain.request();
                        // 把实际连接的服务器IP写入响应头HostAddress
                        Response response = chain.proceed(request);
                        // The header is added only when a socket address is available. Any
                        // exception leaves the response as the server sent it.
                        try {
                            if (chain != null) {
                                if (chain.connection() != null && chain.connection().socket() != null && chain.connection().socket().getInetAddress() != null && !TextUtils.isEmpty(chain.connection().socket().getInetAddress().getHostAddress())) {
                                    response = response.newBuilder().addHeader("HostAddress", chain.connection().socket().getInetAddress().getHostAddress()).build();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return response;
                    }
                })
                .addInterceptor(new DomainInterceptor())
                .followRedirects(true);
        okHttpClient = okBuilder.build();
        // The builder is kept rather than built, and each request calls build() on it, so every
        // request gets the same header set.
        headers = new Headers.Builder()
                .add("Accept-Charset", encode)
                .add("Accept-Encoding", encode)
                .add("Accept", encode)
                .add("Content-Type", "application/x-www-form-urlencoded")
                .add("Cache-Control", "no-cache")
                .add("Pragma", "no-cache");
        // getDefaultUserAgent needs API level 17 and reads the context from TwBaseInfo.gContext,
        // while older devices get a fixed string. Both end with the JXTW marker.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            headers.add("User-Agent", WebSettings.getDefaultUserAgent(TwBaseInfo.gContext) + "; JXTW");
        } else {
            headers.add("User-Agent", "Mozilla/5.0 (Linux; U; Android 2.1-update1; de-de; HTC Desire 1.19.161.5 Build/ERE27) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17; JXTW");
        }
    }

    /**
     * @return OkHttpManger
     */
    public static OkHttpManger getInstance() {
        // The first check avoids locking once the manager exists. The second, inside the lock,
        // stops two threads that both saw null from each building a manager.
        if (instance == null) {
            synchronized (OkHttpManger.class) {
                if (instance == null)
                    instance = new OkHttpManger();
            }
        }
        return instance;
    }

    public String postAsynBackString(String url, int methodType, String parameters, Callback callback) {
        // Each call keeps its own method: the manager is shared between threads.
        String method;
        if (PostMethod == methodType)
            method = "POST";
        else
            method = "GET";
        // Adds requestid and requestrole so DomainInterceptor can match the reply to this request.
        url = addRequestId(url);
        LogUtil.e("addRequestId:"  + url);
        Request.Builder requestBuild = new Request.Builder().url(url);
        requestBuild.headers(headers.build());
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded"),
                parameters);

        if (requestBody != null) {
            // A GET carries no body.
            requestBuild.method(method, PostMethod == methodType ? requestBody : null);
        }
        // enqueue returns at once and the callback runs on an OkHttp thread. This method always
        // returns null.
        okHttpClient.newCall(requestBuild.build()).enqueue(callback);
        return null;
    }

    /**
     * Blocks the calling thread and sends the URL as given, without addRequestId, so
     * DomainInterceptor skips its requestid check unless the URL already carries one.
     */
    public Response execute(String url, int methodType, String parameters) throws IOException {
        String method;
        if (PostMethod == methodType)
            method = "POST";
        else
            method = "GET";
        Request.Builder requestBuild = new Request.Builder().url(url);
        requestBuild.headers(headers.build());
        RequestBody requestBody = RequestBody.create(
                MediaType.parse("application/x-www-form-urlencoded"),
                parameters);
        requestBuild.method(method, PostMethod == methodType ? requestBody : null);
        return okHttpClient.newCall(requestBuild.build()).execute();
    }

    public String syncExecute(String url, int methodType, String parameters) throws IOException {
        // Only the body text is returned: string() reads and closes the body, and the response
        // status is never checked.
        return execute(addRequestId(url), methodType, parameters).body().string();
    }

    /**
     * 给链接追加requestid和requestrole参数（已含requestid时不追加）
     * @param mainUrl
     * @return
     */
    public String addRequestId(String mainUrl) {

        // Null or empty input is returned unchanged.
        if (!TextUtils.isEmpty(mainUrl)) {
            long time = System.currentTimeMillis();
            StringBuilder sb = new StringBuilder(mainUrl);
            // The id is the MD5 of the app key, the current time in milliseconds and a random
            // number from 0 to 65534, so two calls in the same millisecond very likely still get
            // different ids.
            String request_Id = MD5.getMD5String(TwBaseInfo.gAppKey + time+  new Random().nextInt(65535));
            // A URL containing the text requestid anywhere, even inside another parameter, is left
            // as is.
            if (!mainUrl.contains("requestid")) {
                // For example, a URL ending in ?a=1 gains &requestid=<id>&requestrole=<role>,
                // while a URL with no ? gains ?requestid=<id>&requestrole=<role>.
                if (mainUrl.contains("?")) {
                    sb.append("&" + "requestid=" + request_Id).append("&requestrole=" + TwBaseInfo.requestrole);
                } else {
                    sb.append("?" + "requestid=" + request_Id).append("&requestrole=" + TwBaseInfo.requestrole);
                }
            }



            mainUrl = sb.toString();
        }
        return mainUrl;
    }
}
