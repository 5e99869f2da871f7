/*
 * Adds older game-facing entry points on top of BaseMethod: an asynchronous file copy that reports
 * the copied size to Unity, progress callbacks for percent and APK download, a hand-off of an
 * update request to the ApkUpdater task, and a hashed device identifier. The copy path runs in
 * three steps: parse, listener setup, then a background AssetCopyTask whose outcome reaches Unity
 * through the listener. The update path goes through a Handler so that ApkUpdater is configured on
 * the main looper.
 */
package my.alvinex.common.base;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import my.alvinex.common.event.EventReporter;
import my.alvinex.common.update.manager.ApkUpdater;
import my.alvinex.common.update.manager.engine.BaseUpdateTask;
import my.alvinex.common.util.DeviceInfo;
import my.alvinex.common.util.Logger;
import my.alvinex.common.util.file.AssetCopier;
import my.alvinex.common.util.file.AssetCopyTask;

import org.json.JSONException;
import org.json.JSONObject;

public class OldMethod extends BaseMethod{
    @Override
    public void init(){}
    /**
     * 获取文件大小
     * 	 */
    public long GetFileSize(String filePath){
        File x = new File(filePath);
        if(x.exists()){
            try (FileInputStream in = new FileInputStream(x)) {
                return in.available();
            } catch (FileNotFoundException e) {
                Logger.log(filePath+"未找到", e);
            } catch (IOException e) {
                Logger.log("获取文件大小异常"+filePath, e);
            }
        }
        return 0;
    }
    /**
     * copyFile 复制接口
     * 参数格式：{"SourcePath":"value1","TargetPath":"value2"}
     * 	 */
    public void copyFile(final String PathInfo) {
        // A missing SourcePath or TargetPath throws JSONException, which is only logged: no copy
        // starts and Unity gets no reply.
        try{
            JSONObject json = new JSONObject(PathInfo);
            final String sourcePath = json.getString("SourcePath");
            final String targetPath = json.getString("TargetPath");
            AssetCopier copier = AssetCopier.getInstance(this);
            copier.listener = new AssetCopier.Listener() {

                @Override
                public void onSuccess() {
                    // Unity receives the target's size as text; a size of 0 here looks the same to
                    // Unity as a failure.
                    long size = GetFileSize(targetPath);
                    UnityPlayer.UnitySendMessage(EventReporter.UNITY_OBJECT, EventReporter.UNITY_METHOD, String.valueOf(size));
                }

                @Override
                public void onFailure() {
                    UnityPlayer.UnitySendMessage(EventReporter.UNITY_OBJECT, EventReporter.UNITY_METHOD, "0");
                }
            };
            // The task keeps this call's listener: another copy may set the copier's meanwhile.
            Thread copierThread = new Thread(new AssetCopyTask(copier, sourcePath, targetPath));
            copierThread.start();
        }catch(JSONException e) {
            Logger.log(e.getMessage());
        }
    }
    /**SDK将百分比回调给Unity。*/
    public static void SendPercentCallback(float Percenta) {
        // The float goes as its decimal text, e.g. 0.5f becomes "0.5".
        EventReporter.send(EventReporter.PERCENT_CALLBACK, String.valueOf(Percenta));
    }
    /**下载游戏主APK的进度回调*/
    public static void DownLoadingAPK(float Percentb) {
        EventReporter.send(EventReporter.DOWNLOADING_APK_CALLBACK, String.valueOf(Percentb));
    }

    public void onUpdateClick(String VersionNumber, String UpdateURL) {
        @SuppressLint("HandlerLeak")
        Handler hd = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The update runs on the game screen that asks for it: the launcher has finished.
                BaseUpdateTask.getTask(ApkUpdater.class).context = OldMethod.this;
                BaseUpdateTask.getTask(ApkUpdater.class).parseUpdateInfo(msg.obj.toString());
                super.handleMessage(msg);
            }
        };
        Message msg1 = new Message();
        msg1.obj = UpdateURL + "#" + VersionNumber;//传入更新地址和版本号，与parseUpdateInfo的顺序一致
        hd.sendMessage(msg1);
    }
    /**
     * 根据设备信息生成设备标识（MD5大写十六进制）
     * */
    public String getAndroidID() {
        try{
            String md5;
            // 获取deviceId
            String deviceId = DeviceInfo.getDeviceId(this);
            // Builds a digit string: the prefix 35 followed by one digit per build field, that
            // field's length mod 10; e.g. a MODEL of length 12 adds 2.
            String id = "35"
                    + Build.BOARD.length() % 10
                    + Build.BRAND.length() % 10
                    + Build.CPU_ABI.length() % 10
                    + Build.DEVICE.length() % 10
                    + Build.DISPLAY.length() % 10
                    + Build.HOST.length() % 10
                    + Build.ID.length() % 10
                    + Build.MANUFACTURER.length() % 10
                    + Build.MODEL.length() % 10
                    + Build.PRODUCT.length() % 10
                    + Build.TAGS.length() % 10
                    + Build.TYPE.length() % 10
                    + Build.USER.length() % 10;
            // The hashed input is deviceId, then the digit string, then the secure ANDROID_ID
            // setting; a change in any of these changes the result.
            id = deviceId + id + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);

            MessageDigest digest = null;
            try {
                digest = MessageDigest.getInstance("MD5");
            } catch (NoSuchAlgorithmException e) {
                Logger.log("没有转换md5方法异常", e);
            }

            digest.update(id.getBytes(), 0, id.length());
            byte[] digestBytes = digest.digest();
            String devce = new String();
            // Each byte becomes exactly two hex digits: 0x0A gives c=10, which is padded to "0a".
            // The 16 MD5 bytes thus give 32 characters, which are upper-cased below.
            for (int n = 0; n < digestBytes.length; n++) {
                int c = digestBytes[n] & 0xFF;
                if (c <= 15){
                    devce += "0";
                }
                devce += Integer.toHexString(c);

            }
            md5 = devce.toUpperCase();
            return md5;

        }catch(Exception e){
            e.printStackTrace();
            return "";
        }

    }
}
