/*
 * Turns OkHttp's background callbacks into main-thread callbacks. Both entry points pack the
 * outcome into a Message whose arg1 is 1 for a readable 200 body, 0 for an IOException, 301 for an
 * unusable body, 303 for an exception while reading, or else the HTTP status. A main-looper
 * Handler then dispatches it to onResponse(String) or the failure methods.
 */
package com.eltator.gamesdk.okhttp3;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;

import com.commom.othernet.okhttp3.Call;
import com.commom.othernet.okhttp3.Response;
import com.eltator.gamesdk.utils.LogUtil;

import java.io.IOException;

/**
 * 统一CallBack
 */

public abstract class EltatorCallBack implements com.commom.othernet.okhttp3.Callback {
    /**
     * Bound to the main looper, so subclass callbacks always run on the main thread, whatever
     * thread OkHttp calls back on.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 == 1)
                onResponse((String) msg.obj);
            else {
                // Every failure calls both onFail overloads, while onFailShowOnUi is skipped for
                // 301 and 303, the unusable-body and read-exception cases.
                onFail(new Exception((String) msg.obj));
                onFail(new Exception((String) msg.obj), msg.arg1);
                if (msg.arg1!=301 && msg.arg1!=303)
                    onFailShowOnUi(new Exception((String) msg.obj), msg.arg1);
            }
        }
    };

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        Message message = Message.obtain();
        message.obj = e.getMessage();
        message.arg1 = 0;
        handler.sendMessage(message);
    }

    public abstract void onResponse(String body);

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        Message message = Message.obtain();
        try {
            if (response.code() == 200) {
                if (response.body() != null && response.isSuccessful()) {
                    // The body is read here, off the main thread, and only the resulting string is
                    // passed to the handler.
                    message.obj = response.body().string();
                    message.arg1 = 1;
                } else {
                    message.arg1 = 301;
                    message.obj = "response.body 异常";
                }
            } else {
                // HostAddress是网络拦截器添加的自定义头部，记录实际连接的服务器IP
                String HostAddress = response.header("HostAddress", "HostAddress is null");
                if (null!= response && response.body()!=null)
                    message.obj = "HostAddress:" + HostAddress + "\nMessage:" + response.message();
                else
                    message.obj = "网络异常";
                message.arg1 = response.code();
                // Closed here because the body is never read in this branch.
                response.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.i(e.getMessage());
            message.obj = e.getMessage();
            message.arg1 = 303;
        }

        handler.sendMessage(message);
    }

    public abstract void onFail(Exception e);

    public abstract void onFail(Exception e, int code);

    protected abstract void onFailShowOnUi(Exception e, int code);


}
