/*
 * Base activity over the Unity player that turns platform events (SDK init, login, logout, quit
 * window, payment) into EventReporter messages, each tagged with an EventReporter type constant.
 * Subclasses supply init(). Every callback here is a thin forward, except login success, which
 * builds its own JSON payload.
 */
package my.alvinex.common.base;

import com.unity3d.player.UnityPlayerActivity;

import my.alvinex.common.event.EventReporter;

import org.json.JSONObject;

public abstract class BaseMethod extends UnityPlayerActivity {
    public abstract void init();

    /**
     * Finishes the activity and then ends the whole process, so nothing after it runs; any
     * exception is dropped.
     */
    public void finishGame() {
        try {
            finish();
            System.exit(0);
        } catch (Exception e) {}
    }
    /**sdk初始化回调*/
    public void sendInitCallback(String message) {
        EventReporter.send(EventReporter.INIT_CALLBACK, message);

    }
    /**登录回调*/
    public void sendLoginCallback(String message) {
        EventReporter.send(EventReporter.LOGIN_CALLBACK, message);

    }
    /**{"userid":"userid","Token":"","type":""}*/
    public void onLoginSuccessCallBack(String userid ,String Token ,String type ,String time , String ext ,
                                       String code, String sign){
        // userid and Token are always put; the other fields only when non-null, so passing null
        // for time leaves no time key. The code value goes under the key Code. A JSON failure is
        // swallowed and whatever was built is still sent.
        JSONObject json = new JSONObject();
        try {
            json.put("userid", userid);
            json.put("Token", Token);
            if(type!=null){
                json.put("type", type);
            }
            if(time!=null){
                json.put("time", time);
            }
            if(ext!=null){
                json.put("ext", ext);
            }
            if(code!=null){
                json.put("Code", code);
            }
            if(sign!=null){
                json.put("sign", sign);
            }
        } catch (Exception e) {

        }
        EventReporter.send(EventReporter.LOGIN_CALLBACK, json.toString());
    }

    /**登出回调*/
    public void sendLogoutCallback(String message) {
        EventReporter.send(EventReporter.LOGOUT_CALLBACK, message);

    }
    /**打开退出窗口回调*/
    public void sendOpenQuitWndCallback() {
        // The quit-window event carries no message, only its type.
        EventReporter.send(EventReporter.QUIT_WINDOW_CALLBACK, null);
    }
    /**支付回调*/
    public void sendPayCallback(String message){
        EventReporter.send(EventReporter.PAY_CALLBACK, message);
    }
    /**按类型发送回调*/
    public void sendCallback(String type,String message){
        EventReporter.send(type, message);
    }
}
