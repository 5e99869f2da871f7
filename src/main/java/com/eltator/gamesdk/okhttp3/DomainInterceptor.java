/*
 * Retries a request on alternative hosts. If the first attempt throws, or the reply's requestid
 * differs from the one in the request URL, the URL is rebuilt with the scheme and host of the next
 * entry from BaseService.getUrlList and sent again. The length of that list bounds both retry
 * loops, and each loop starts again at index 0. Because the body is read for the requestid check,
 * the returned response gets a fresh body holding the same bytes.
 */
package com.eltator.gamesdk.okhttp3;

import android.text.TextUtils;
import android.util.Log;

import com.commom.othernet.okhttp3.HttpUrl;
import com.commom.othernet.okhttp3.Interceptor;
import com.commom.othernet.okhttp3.Request;
import com.commom.othernet.okhttp3.Response;
import com.commom.othernet.okhttp3.ResponseBody;
import com.eltator.gamesdk.net.service.BaseService;
import com.eltator.gamesdk.utils.JsonUtils;
import com.eltator.gamesdk.utils.LogUtil;
import com.eltator.gamesdk.utils.UrlUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *         Desc 处理接口域名不可访问的情况
 *         1,智能切换域名
 *         2，打印相关信息
 */

public class DomainInterceptor implements Interceptor {
    private String logTag = "eltator";
    /**
     * Reset from the size of the alternative list on every intercepted call and used as the bound
     * of both retry loops.
     */
    private int RetryCount = 0;
    List<String> SERVERS = new ArrayList<>();

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        // doRequest swallows exceptions and returns null, which is what starts the first retry
        // loop below.
        Response response = doRequest(chain, request);


        // A 405 response is passed back untouched. Every other response, and a failed attempt,
        // goes through host switching.
        if (response==null || response.code() != 405) {
            String url = request.url().toString();

            RetryCount = BaseService.getUrlList(url).size();
            String requestid = "";
            Map<String, String> params = UrlUtil.parse(url).params;
            // requestid stays empty when the URL has no query parameters, and an empty requestid
            // disables the second retry loop.
            if (null != params && params.size()>0) {
                 requestid = UrlUtil.parse(url).params.get("requestid");
            }

            int tryCount = 0;
            // Runs only while no response has been obtained. tryCount k uses alternative k, so
            // with three alternatives at most three more attempts are made.
            while (response==null && tryCount < RetryCount) {
                LogUtil.e(logTag, "DomainInterceptor:Request is not successful - " + tryCount);
                Request.Builder builder = request.newBuilder();
                HttpUrl httpUrl = switchServer(request, tryCount);
                try {
                    response = chain.proceed(builder.url(httpUrl).build());
                } catch (IOException e) {
                    e.printStackTrace();

                }

                tryCount++;
            }

            // 校验返回的requestid是否与本次请求一致，不一致则切换域名重试
            if (response!=null) {
                ResponseBody responseBody = response.body();
                // Reading the bytes consumes the original body, which is why a new body built from
                // the same bytes is attached before returning.
                byte[] bytes = responseBody.bytes();

                String json = new String(bytes);
                String returnRequestid = JsonUtils.getValue(json, "requestid");

                if (TextUtils.isEmpty(requestid)) {
                    Log.e("eltator", "麻烦记录一下这里缺乏requestid,并记录接口");
                }

                tryCount = 0;
                // Retries while the request carried a requestid and the reply's id is missing or
                // different. Unlike the first loop, an IOException here propagates to the caller.
                while (!TextUtils.isEmpty(requestid) && (TextUtils.isEmpty(returnRequestid) || !returnRequestid.equals(requestid)) && tryCount < RetryCount) {

                    Request.Builder builder = request.newBuilder();
                    HttpUrl httpUrl = switchServer(request, tryCount);
                    response = chain.proceed(builder.url(httpUrl).build());

                    bytes = response.body().bytes();
                    json = new String(bytes);
                    returnRequestid = JsonUtils.getValue(json, "requestid");

                    LogUtil.e(logTag, "DomainInterceptor:returnRequestid is not successful - " + tryCount);

                    tryCount++;
                }

                responseBody = ResponseBody.create(response.body().contentType(), bytes);

                Response newResponse = response.newBuilder()
                        .body(responseBody)
                        .build();
                response = newResponse;
            }


            // Tries the original request once more when every alternative failed. An exception
            // here reaches the caller.
            if (response == null) {
                response = chain.proceed(request);
            }
        }
        return response;
    }

    /**
     * @param chain
     * @param request
     * @return
     * @desc 发起请求，失败时返回null
     */
    private Response doRequest(Chain chain, Request request) {
        Response response = null;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            //此处不做处理
        }
        return response;

    }


    /**
     * Keeps the path and query of the request URL and replaces only the scheme and host with those
     * parsed from alternative tryCount. An entry that cannot be parsed leaves the URL unchanged.
     */
    private HttpUrl switchServer(Request request, int tryCount)  {
        HttpUrl oldHttpUrl = request.url();
        String tag = (String) request.tag();
        HttpUrl newFullUrl = null;

        LogUtil.e(logTag,"DomainInterceptor:域名失效的链接为 - "+ request.url().toString());

        try {
            String newUrl = (String) BaseService.getUrlList(request.url().toString()).get(tryCount);
            URL url1 = new URL(newUrl);

            URI  uri = url1.toURI();


            newFullUrl = oldHttpUrl
                    .newBuilder()
                    .scheme(uri.getScheme())
                    .host(uri.getHost())
                    .build();
            LogUtil.e(logTag, "DomainInterceptor:域名切换的链接为 - "+newFullUrl.url().toString());
            oldHttpUrl = newFullUrl;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return oldHttpUrl;
    }


}
