/*
 * Wraps Android runtime permission requests and their follow-up dialogs behind a shared instance.
 * requestPermissions stores the callback and either asks the system for the whole array or, when
 * nothing is denied, calls onGranted at once. The activity must pass its permission results to
 * onRequestPermissionsResult, which by request code either reports success directly or re-checks
 * and, for what is still denied, shows a dialog that re-requests or opens the app's settings page.
 * Because one callback field is shared, a newer request replaces the callback of an older one
 * still pending. checkPermissions is a separate static check that prompts nothing.
 */
package my.alvinex.common.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class PermissionUtils {
    /**
     * Ready-made permission sets callers can pass to requestPermissions or checkPermissions.
     */
    public static final String[] STORAGE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] STORAGE_PHONE_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static PermissionUtils instance;
    private String readStoragePermission = Manifest.permission.READ_EXTERNAL_STORAGE;
    private String writeStoragePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private String recordAudioPermission = Manifest.permission.RECORD_AUDIO;
    public String readPhoneStatePermission = Manifest.permission.READ_PHONE_STATE;
    /**
     * Set by requestPermissions and invoked later from onRequestPermissionsResult; being the only
     * slot, it belongs to the latest request.
     */
    private PermissionCallback callback;

    /**
     * Runtime grants exist only from API 23, where Context.checkSelfPermission is available; below
     * that it returns null instead of a list, which requestPermissions reads as nothing denied.
     */
    private static List<String> getDeniedPermissions(Context context, String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            List<String> deniedPermissions = new ArrayList<>();
            for (String p : permissions) {
                if (context.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(p);
                }
            }
            return deniedPermissions;
        }

        return null;
    }

    public static PermissionUtils getInstance() {
        if (instance == null) {
            instance = new PermissionUtils();
        }
        return instance;
    }

    /**
     * Handles at most one denied permission per call: the loop returns at the first one in the
     * storage, phone state, record audio or account group and passes over any others. A re-request
     * still asks for every denied permission in the list, not just that one.
     */
    private void requestDeniedPermissions(Activity activity, int requestCode, List<String> deniedPermissions) {
        if (deniedPermissions == null || deniedPermissions.size() <= 0) return;

        String[] permissions = deniedPermissions.toArray(new String[deniedPermissions.size()]);

        for (String permission : deniedPermissions) {
            if (permission.equalsIgnoreCase(writeStoragePermission) || permission.equalsIgnoreCase(readStoragePermission)) {
                // The rationale check is true after an earlier plain denial, so the explanation
                // dialog re-requests; false here means the system will not prompt again, so the
                // user is sent to the app's details screen.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // The negative label is null and AlertDialog shows no button for an empty
                    // label, so with the dialog not cancelable the only way out is to request
                    // again.
                    Dialog dialog = showDialog(activity, "申请权限", "APP需要存储权限存放APP相关资源，授权后才能正常运行APP", null, "确定", new DialogCallback() {

                        @Override
                        public final void onPositive() {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                            activity.finish();
                        }
                    });
                    dialog.show();
                } else {
                    Dialog dialog = showDialog(activity, "存储权限不可用", "请开启存储权限", "取消", "立即开启", new DialogCallback() {
                        @Override
                        public final void onPositive() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            // The settings screen is opened with the same request code, so its
                            // return reaches onActivityResult rather than
                            // onRequestPermissionsResult.
                            activity.startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                            // Declining to open settings for storage closes the activity.
                            activity.finish();
                        }
                    });
                    dialog.show();
                }
                return;
            } else if (permission.equalsIgnoreCase(Manifest.permission.READ_PHONE_STATE)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                    Dialog dialog = showDialog(activity, "申请权限", "需要设备信息权限标识您的身份", "取消", "确定", new DialogCallback() {

                        @Override
                        public final void onPositive() {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                            // Declining the phone-state request closes the activity only for
                            // request code 5; otherwise the dialog just closes.
                            if (5 == requestCode) {
                                activity.finish();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    Dialog dialog = showDialog(activity, "获取设备信息权限不可用", "请开启设备信息权限", "取消", "立即开启", new DialogCallback() {
                        @Override
                        public final void onPositive() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                        }
                    });
                    dialog.show();
                }
                return;
            } else if (permission.equalsIgnoreCase(recordAudioPermission)) {
                // The audio and account branches follow the same two dialogs but never close the
                // activity.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                    Dialog dialog = showDialog(activity, "申请权限", "需要开启录音权限才能使用该功能", "取消", "确定", new DialogCallback() {

                        @Override
                        public final void onPositive() {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                        }
                    });
                    dialog.show();
                } else {
                    Dialog dialog = showDialog(activity, "录音权限不可用", "请开启录音权限", "取消", "立即开启", new DialogCallback() {
                        @Override
                        public final void onPositive() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                        }
                    });
                    dialog.show();
                }
                return;
            } else if (permission.equalsIgnoreCase(Manifest.permission.GET_ACCOUNTS)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {

                    Dialog dialog = showDialog(activity, "申请权限", "需要开启获取账号权限", "取消", "确定", new DialogCallback() {

                        @Override
                        public final void onPositive() {
                            ActivityCompat.requestPermissions(activity, permissions, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                        }
                    });
                    dialog.show();
                } else {
                    Dialog dialog = showDialog(activity, "获取账号权限不可用", "请开启获取账号权限", "取消", "立即开启", new DialogCallback() {
                        @Override
                        public final void onPositive() {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivityForResult(intent, requestCode);
                        }

                        @Override
                        public final void onNegative() {
                        }
                    });
                    dialog.show();
                }
                return;
            }
        }
    }

    /**
     * Builds but does not show the dialog, so callers call show(). It is not cancelable, so back
     * presses and outside taps cannot dismiss it; each button runs its callback before dismissing.
     */
    private Dialog showDialog(Context context, String title, String message, String negativeStr, String positiveStr, final DialogCallback callback) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setCancelable(false)
                .setMessage(message)
                .setPositiveButton(positiveStr, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        callback.onPositive();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(negativeStr, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        callback.onNegative();
                        dialog.dismiss();
                    }
                })
                .create();
    }

    /**
     * Returns true only when every listed permission is granted, logging each denied one; below
     * API 23 and for an empty list it returns true. It never prompts and never calls the callback.
     */
    public static boolean checkPermissions(Activity activity, String... permissions) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        List<String> needRequestPermissionList = new ArrayList<String>();
        for (int i = 0, len = permissions.length; i < len; i++) {
            String permission = permissions[i];
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {

                Log.d("=拒绝权限=", permission);
                needRequestPermissionList.add(permission);
            }
        }

        if (needRequestPermissionList.size() == 0) {
            return true;
        }
        return false;
    }

    /**
     * Meant to be called from the activity's own permission-result handler. An empty array, which
     * the system delivers when the prompt is interrupted, is ignored; grant results are not taken,
     * and the state is re-read through getDeniedPermissions.
     */
    public final void onRequestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions) {
        if (permissions.length > 0) {
            List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
            switch (requestCode) {
                // These request codes report success without re-checking the result
                case 1:
                case 2:
                case 4:
                    if (callback != null) {
                        callback.onGranted();
                    }
                    break;
                // These codes re-check: code 3 with both storage permissions still denied leads to
                // the storage dialog, while an all-granted result calls onGranted.
                case 3:
                case 5:
                case 7:

                    if (deniedPermissions.size() > 0) {
                        requestDeniedPermissions(activity, requestCode, deniedPermissions);
                    } else if (callback != null) {
                        callback.onGranted();
                    }
                    break;
                // Other codes are only logged, and the callback is not called.
                default:

                    Log.d("=未知权限请求码，不予处理=", String.valueOf(requestCode));

                    break;
            }

        }

    }

    /**
     * Stores the callback first so the later result can reach it. The full array is requested, not
     * only the denied entries; when nothing is denied, including below API 23, onGranted runs
     * before this method returns.
     */
    public final void requestPermissions(Activity activity, String[] permissions, int requestCode, @NonNull PermissionCallback permissionCallback) {
        callback = permissionCallback;

        List<String> deniedPermissions = getDeniedPermissions(activity, permissions);
        if (deniedPermissions != null && deniedPermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, permissions, requestCode);
        } else {
            callback.onGranted();
        }

    }

    /**
     * Button hooks for showDialog: onPositive for the confirming button, onNegative for the other.
     */
    public interface DialogCallback {
         void onPositive();
         void onNegative();
    }
}
