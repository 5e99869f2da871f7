/*
 * Sends an order to the payment server and, when the server accepts it, opens WXH5PayActivity with
 * the returned pay_url, then reports the final result through the given CallBack. createOrder
 * casts its argument and calls submitOrder. submitOrder adds trade_type and device_info to the
 * caller's JSONObject, POSTs it through OkHttp and, on a zero status, stores pay_url in that same
 * object and calls launchPayPage. launchPayPage subscribes to the EventBus key pay_result_notice
 * before starting the activity, and the subscriber maps the posted CodeMessage to onSucceed or
 * onFailed. invokePay skips the request, so its order must already carry pay_url.
 */
package com.eltator.twsdk.order.wxwap;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;

import cn.hardy.bus.BusException;
import cn.hardy.bus.Event;
import cn.hardy.bus.EventBus;
import cn.hardy.bus.Subscriber;

import com.eltator.okhttp3.Call;
import com.eltator.okhttp3.Callback;
import com.eltator.okhttp3.MediaType;
import com.eltator.okhttp3.OkHttpClient;
import com.eltator.okhttp3.Request;
import com.eltator.okhttp3.RequestBody;
import com.eltator.okhttp3.Response;
import com.eltator.twsdk.model.CodeMessage;
import com.eltator.twsdk.order.CallBack;
import com.eltator.twsdk.order.IOrderService;
import com.eltator.twsdk.order.OrderException;

import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class WxH5OrderService implements IOrderService{

    private Context context;
    private final CallBack callback;
    private final ExecutorService executor;

    public WxH5OrderService(@NonNull CallBack callBack, @NonNull Context context){

        callback = callBack;
        this.context = context;
        this.executor = Executors.newSingleThreadExecutor();
    }

    @Override
    public void createOrder(@NonNull Object o) {

        // The argument must be a JSONObject; anything else fails the cast with a
        // ClassCastException.
        submitOrder((JSONObject) o);
    }

    public void submitOrder(@NonNull final JSONObject order) {

        // Thrown before the order is changed or any request is made.
        if (callback == null) {
            throw new NullPointerException("callback can't be null");
        }
        try {
            // These puts change the caller's object itself, and a JSONException here is only
            // printed, so the request is still sent.
            order.put("trade_type","pay.weixin.wap");
            order.put("device_info", "AND_SDK");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        RequestBody body = RequestBody.create(JSON, order.toString());
        Request request = new Request.Builder()
                .post(body)
                .url("https://pay.zhipay.com/sdk/pay")
                .build();
        OkHttpClient client = new OkHttpClient();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailed(new OrderException(e.getMessage(),10000));
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Every non-200 status is reported as OrderException(401) whatever the real code,
                // so a 500 reply also gives 401; the response is closed because its body is never
                // read.
                if(response.code()!=200){
                    response.close();
                    callback.onFailed(new OrderException(401));
                }else{
                    try {
                        int status;
                        if(response.body()!=null){
                            String str = response.body().string();
                            JSONObject jsonObject=new JSONObject(str);
                            // optInt yields 0 when status is missing or not numeric, so a body
                            // without status takes the success path; a body of
                            // {"status":1,"message":"m"} gives onFailed("m", 10000).
                            status = jsonObject.optInt("status");
                            if(status!=0){
                                callback.onFailed(new OrderException(jsonObject.optString("message"),10000));
                            }else{
                                // optString yields an empty string when pay_url is absent, and
                                // launchPayPage then runs on the OkHttp callback thread.
                                order.put("pay_url",jsonObject.optString("pay_url"));
                                launchPayPage(order);
                            }
                        } else{
                            callback.onFailed(new OrderException("body is null ", 10000));
                        }
                    } catch (JSONException | IOException e) {
                        callback.onFailed(new OrderException(e.getMessage(),10000));
                    }
                }
            }
        });
    }

    public void launchPayPage(@NonNull final JSONObject order) {

        Intent intent = new Intent(context, WXH5PayActivity.class);
        intent.putExtra("pay_url", order.optString("pay_url"));
        intent.putExtra("request_order", order.toString());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The key is cleared before the new subscriber registers, and registration happens before
        // startActivity, so the subscriber is in place before the pay page can post a result.
        EventBus.getInstance().removeKey("pay_result_notice");
        EventBus.getInstance().register("pay_result_notice", new Subscriber<CodeMessage>() {

            @Override
            public void onError(BusException error) {
                callback.onFailed(new OrderException(error.getMessage(), 10000));
                EventBus.getInstance().unregister(this);
            }

            @Override
            public void onEvent(Event<CodeMessage> event) {

                // Codes -1 and -2 pass the same code the default branch would, so every nonzero
                // code ends in onFailed with that code; a code of 3 gives OrderException(message,
                // 3).
                switch (event.getData().getCode()) {
                    case 0: {
                        callback.onSucceed();
                        break;
                    }
                    case -1: {
                        callback.onFailed(new OrderException(event.getData().getMessage(), -1));
                        break;
                    }
                    case -2:
                        callback.onFailed(new OrderException(event.getData().getMessage(), -2));
                        break;
                    default:
                        callback.onFailed(new OrderException(event.getData().getMessage(), event.getData().getCode()));
                }
                // The subscriber unregisters itself after its first event, as it also does on
                // error, so it handles a single result.
                EventBus.getInstance().unregister(this);
            }
        });
        context.startActivity(intent);
    }

    @Override
    public void interrupt() {

        executor.shutdownNow();
    }

    @Override
    public void invokePay(@NonNull Object o) {

        launchPayPage((JSONObject) o);
    }
}
