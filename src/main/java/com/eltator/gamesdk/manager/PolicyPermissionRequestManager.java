/*
 * Asks for a caller-supplied list of permission groups one at a time and reports each group's
 * outcome to a listener. requestPermission stores the list and listener, and NextPermission walks
 * them with a shared cursor. Groups already granted are reported at once; otherwise an explanation
 * dialog is shown when the SDK policy switch is 1, or the system prompt opens directly. Dialog
 * buttons and prompt callbacks call NextPermission again, so the walk continues only after the
 * user answers. When the cursor passes the end, the listener gets onGranted if every group is
 * granted, otherwise onDenied, and then onComplete with the whole list.
 */
package com.eltator.gamesdk.manager;

import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.view.View;

import com.eltator.game.sdk.connect.TwConnectSDK;
import com.eltator.gamesdk.dialog.TwCommomDialog;
import com.eltator.gamesdk.twpermissions.Permissions;
import com.eltator.gamesdk.twpermissions.PermissionsObserver;

import java.util.Arrays;
import java.util.List;

public class PolicyPermissionRequestManager {

    private List<Permission> mPermissions;
    private OnPermissionResultListener mOnPermissionResultListener;
    /**
     * Index of the next group to handle; it is zero only on a new instance, since
     * requestPermission does not reset it.
     */
    private int mPermissionIndex;
    /**
     * Policy switch read on each request; the value 1 adds the explanation dialog before the
     * system prompt.
     */
    private int mSwitch;

    /**
     * Group description supplied by the caller, plus the outcome written back by the manager; the
     * outcome setters are private, so callers only read it.
     */
    public static class Permission {

        @Override
        public String toString() {
            return "Permission{" +
                    "title='" + title + '\'' +
                    ", content='" + content + '\'' +
                    ", content2='" + content2 + '\'' +
                    ", permissions=" + Arrays.toString(permissions) +
                    ", granted=" + granted +
                    ", shouldShowRequestPermissionRationale=" + shouldShowRequestPermissionRationale +
                    '}';
        }

        private String title;
        private String content;
        private String content2;
        private String[] permissions;
        private boolean granted;
        private boolean shouldShowRequestPermissionRationale;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getContent() {
            return content;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public String getContent2() {
            return content2;
        }

        public void setContent2(String content2) {
            this.content2 = content2;
        }

        public String[] getPermissions() {
            return permissions;
        }

        public void setPermissions(String[] permissions) {
            this.permissions = permissions;
        }

        public boolean isGranted() {
            return granted;
        }

        private void setGranted(boolean granted) {
            this.granted = granted;
        }

        public boolean isShouldShowRequestPermissionRationale() {
            return shouldShowRequestPermissionRationale;
        }

        private void setShouldShowRequestPermissionRationale(boolean shouldShowRequestPermissionRationale) {
            this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
        }
    }

    public void requestPermission(List<Permission> permissions, OnPermissionResultListener onPermissionResultListener) {
        mPermissions = permissions;
        mOnPermissionResultListener = onPermissionResultListener;
        mSwitch = TwConnectSDK.getInstance().getPolicyPermissionSwitch();
        // Below API 23 every group counts as granted without checks; when the listener is null
        // this branch marks nothing.
        if (Build.VERSION.SDK_INT < 23) {
            if (mOnPermissionResultListener != null) {
                for (int i = 0; i < mPermissions.size(); i++) {
                    mPermissions.get(i).granted = true;
                    mOnPermissionResultListener.onNext(mPermissions.get(i));
                }
                mOnPermissionResultListener.onGranted();
                mOnPermissionResultListener.onComplete(mPermissions);
            }
        } else {
            // From API 23 on, the listener is called without null checks, so it has to be set.
            NextPermission();
        }
    }

    private void NextPermission() {
        if (mPermissionIndex < mPermissions.size()) {
            // Only the first permission of a group decides whether the group is already granted.
            if (ActivityCompat.checkSelfPermission(TwConnectSDK.getInstance().getActivity(), mPermissions.get(mPermissionIndex).permissions[0]) == PackageManager.PERMISSION_GRANTED) {
                mPermissions.get(mPermissionIndex).granted = true;
                mOnPermissionResultListener.onNext(mPermissions.get(mPermissionIndex));
                mPermissionIndex++;
                // Granted groups recurse synchronously, so a run of them is reported within one
                // call.
                NextPermission();
            } else {
                if (mSwitch == 1) {
                    //如果配置了提示框走该流程
                    showTipsDialog(mPermissions.get(mPermissionIndex), mPermissionIndex);
                } else {
                    //正常申请权限流程
                    NormalRequestPermission(mPermissions.get(mPermissionIndex), mPermissionIndex);
                }
                // The cursor moves past this group before the user answers, because the dialog and
                // prompt callbacks call NextPermission again. Example with three groups where only
                // group 1 is missing: group 0 is reported, group 1's dialog opens and the cursor
                // becomes 2, and the answer then leads to group 2.
                mPermissionIndex++;
            }
        } else {
            // An empty list reaches this point at once and reports onGranted.
            boolean result = true;
            for (int i = 0; i < mPermissions.size(); i++) {
                if (!mPermissions.get(i).granted) {
                    result = false;
                }
            }
            if (result) {
                mOnPermissionResultListener.onGranted();
            } else {
                mOnPermissionResultListener.onDenied();
            }
            mOnPermissionResultListener.onComplete(mPermissions);
        }
    }

    private void showTipsDialog(Permission permissionTips, int permissionIndex) {
        TwCommomDialog commomDialog = new TwCommomDialog();
        commomDialog.setTitle(permissionTips.title)
                .setContent(permissionTips.content)
                .setDiaCancelable(false)
                .setRightBtnText("同意")
                .setLeftBtnText("拒绝")
                .setRightClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commomDialog.dismiss();
                        NormalRequestPermission(mPermissions.get(permissionIndex), permissionIndex);
                    }
                })
                .setLiftClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        commomDialog.dismiss(false);
                        mPermissions.get(permissionIndex).granted = false;
                        // Refusing in the dialog sets the rationale flag to true and moves on
                        // without a system prompt.
                        mPermissions.get(permissionIndex).
                                setShouldShowRequestPermissionRationale(true);
                        if (mOnPermissionResultListener != null) {
                            mOnPermissionResultListener.onNext(mPermissions.get(permissionIndex));
                        }
                        NextPermission();
                    }
                });
        // The first permission name doubles as the fragment tag.
        commomDialog.show(TwConnectSDK.getInstance().getActivity().getFragmentManager(), permissionTips.permissions[0]);
    }

    private void NormalRequestPermission(Permission permissionTips, int permissionIndex) {
        Permissions permissions = new Permissions(TwConnectSDK.getInstance().getActivity());
        permissions.ensureEach(new PermissionsObserver() {
            @Override
            public void onNext(com.eltator.gamesdk.twpermissions.Permission permission) {
                // Each onNext overwrites the entry with the latest reported permission, so for a
                // group of several the entry holds the last one until onGranted or onDenied sets
                // the final granted value.
                mPermissions.get(permissionIndex).setGranted(permission.granted);
                mPermissions.get(permissionIndex).setShouldShowRequestPermissionRationale(permission.shouldShowRequestPermissionRationale);
                if (mOnPermissionResultListener != null) {
                    mOnPermissionResultListener.onNext(mPermissions.get(permissionIndex));
                }
            }

            @Override
            public void onComplete(String unGrantedNames) {

            }

            @Override
            public void onGranted() {
                mPermissions.get(permissionIndex).granted = true;
                NextPermission();
            }

            @Override
            public void onDenied() {
                mPermissions.get(permissionIndex).granted = false;
                NextPermission();
            }
        }, permissionTips.permissions);
    }

    /**
     * Call order: onNext for each group, possibly more than once for a prompted group, then one of
     * onGranted or onDenied, then onComplete.
     */
    public interface OnPermissionResultListener {
        public void onNext(Permission permission);

        public void onComplete(List<Permission> permissions);

        public void onGranted();

        public void onDenied();
    }

}
