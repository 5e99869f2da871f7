/*
 * Asks the server for the trade state of an order and turns the answer into a CodeMessage.
 * requestOrderState adds trade_type to the given JSON and POSTs it with OkHttp. On a 200 reply
 * whose status is 0, it hands the body to dispatchTradeState. Each outcome shown here ends in one
 * call to cn.hardy.bus.a.a().a with a c tagged pay_result_notice that carries the CodeMessage.
 */
package com.eltator.twsdk.order.wxwap;

import android.support.annotation.NonNull;

import cn.hardy.bus.c;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import com.eltator.twsdk.model.CodeMessage;
import com.eltator.twsdk.order.IOrderService;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class WxOrderQuery implements IOrderService {
    @Override
    public void createOrder(@NonNull Object requestOrder) {
        // The cast needs a JSONObject; anything else throws ClassCastException.
        requestOrderState((JSONObject) requestOrder);
    }

    @Override
    public void interrupt() {

    }

    @Override
    public void invokePay(@NonNull Object order) {
        dispatchTradeState((JSONObject) order);
    }

    public void requestOrderState(@NonNull JSONObject requestOrder) {
        try {
            // The caller's object is changed in place, since trade_type is set before it is
            // serialized as the body.
            requestOrder.put("trade_type", "unified.trade.query");
            RequestBody requestBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), requestOrder.toString());
            // Each query builds a new client, with 30 s connect, read and write timeouts.
            OkHttpClient okHttpClient = new OkHttpClient.Builder()
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            Request request = new Request.Builder()
                    .url("https://orders.example/sdk/query")
                    .post(requestBody)
                    .build();
            // enqueue returns at once; the callbacks run later on an OkHttp thread, not the
            // caller's.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Connection errors and timeouts report code 10000 with the exception message.
                    cn.hardy.bus.a.a().a(new c("pay_result_notice",
                            new CodeMessage(10000, e.getMessage())));
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    if (response.code() == 200 && body != null) {
                        try {
                            String result = body.string();
                            JSONObject orderObject = new JSONObject(result);
                            // optInt yields 0 for a missing status too, so a reply with no status
                            // is passed on as a success.
                            if (0 == orderObject.optInt("status")) {
                                dispatchTradeState(orderObject);
                            } else {
                                cn.hardy.bus.a.a().a(new c("pay_result_notice",
                                        new CodeMessage(40, "network error ,query order state fail")));
                            }
                        } catch (JSONException | IOException e) {
                            // Malformed JSON or a failed body read reports 10000.
                            cn.hardy.bus.a.a().a(new c("pay_result_notice",
                                    new CodeMessage(10000, e.getMessage())));
                        }
                    } else {
                        // A non-200 reply or a missing body reports code 40.
                        response.close();
                        cn.hardy.bus.a.a().a(new c("pay_result_notice",
                                new CodeMessage(40, "network error ,query order state fail")));
                    }
                }
            });
        } catch (Exception e) {
            // Reached when setting up the request throws, for example a JSONException from put;
            // reported as code 40.
            cn.hardy.bus.a.a().a(new c("pay_result_notice",
                    new CodeMessage(40, "network error ,query order state fail")));
        }
    }

    public void dispatchTradeState(@NonNull JSONObject result) {
        CodeMessage codeMessage = null;
        switch (result.optString("trade_state")) { //说明：SUCCESS—支付成功； NOTPAY—未支付； PAYERROR—支付失败
            case "SUCCESS":
                codeMessage = new CodeMessage(0, "succeed");
                break;
            case "NOTPAY":
                codeMessage = new CodeMessage(-2, "order not pay");
                break;
            case "PAYERROR":
                codeMessage = new CodeMessage(-1, "order query fail");
                break;
            // optString gives an empty string for a missing trade_state, which lands here like any
            // unknown value and maps to -2, the same as NOTPAY.
            default:
                codeMessage = new CodeMessage(-2, "order not pay");
        }
        cn.hardy.bus.a.a().a(new c("pay_result_notice", codeMessage));
    }
}
