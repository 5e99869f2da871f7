/*
 * Runs the start-up consent and runtime-permission flow for two permission groups, external
 * storage and phone state. The dialog texts and switches for each group come from a server data
 * object. The constructor builds the pending entries from that object and from saved preferences.
 * initShowAgreementDialog then shows the agreement dialog until it has been accepted, and after
 * that the flow asks for each pending group in turn. checkPermission is the hub: dialog buttons
 * and permission callbacks update an entry's in-memory result and re-enter it, and it reports
 * success to the listener once nothing is left to ask. A refusal is saved with a timestamp, which
 * keeps its group from being asked again for seven days.
 */
package com.eltator.gamesdk.manager;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.View;

import com.eltator.game.sdk.connect.TwConnectSDK;
import com.eltator.gamesdk.dialog.TwCommomDialog;
import com.eltator.gamesdk.dialog.TwTemporaryAgreementDialog;
import com.eltator.gamesdk.net.model.InitBeforeBean;
import com.eltator.gamesdk.twpermissions.Permission;
import com.eltator.gamesdk.twpermissions.Permissions;
import com.eltator.gamesdk.twpermissions.PermissionsObserver;
import com.eltator.gamesdk.utils.LogUtil;
import com.eltator.gamesdk.utils.SPUtils;

import java.util.ArrayList;
import java.util.List;

public class PermissionDataManager {

    /**
     * Server-provided configuration; its save and device details supply the texts and switches for
     * the storage and phone-state entries, and its user-once detail controls the agreement dialog.
     */
    private InitBeforeBean.DataDTO dataDTO;

    private PermissionListern permissionListern;

    public static final String FIRST = "first";
    public static final String LOG = "log";
    /**
     * Used both as the preference key and as the stored value that marks the agreement as
     * accepted; an empty stored string means it has not been accepted yet.
     */
    public static final String AGREEMENT = "agreement";

    /**
     * 权限获取成功
     */
    public static final int SUCCESS_PERMISSION = 200;
    /**
     * 同意协议
     */
    public static final int SUCCESS_AGREEMENT = 201;

    //7天
    public final int PERMISSION_INTERVAL_TIME = 1000 * 60 * 60 * 24 * 7;

    /**
     * Entries to handle in this run, at most one per group; it holds only groups whose saved state
     * was pending when the object was built.
     */
    private List<PermissionTips>mPermissionTips;
    /**
     * Milliseconds since the last saved refusal, or since the epoch when none was saved.
     */
    private long mTimeBetween;

    /**
     * The SDK activity must already be available, because building the entries reads preferences
     * through it.
     */
    public PermissionDataManager(InitBeforeBean.DataDTO dataDTO) {
        this.dataDTO = dataDTO;
        initPermissionData();
    }

    public void setPermissionListern(PermissionListern permissionListern) {
        this.permissionListern = permissionListern;
    }

    private void initPermissionData() {

        // A missing timestamp defaults to 0, so the elapsed time is the whole current epoch time
        // and both states are reset to pending.
        Object time = SPUtils.get(TwConnectSDK.getInstance().getActivity(),SPUtils.PERMISSION_INTERVAL_TIME,0L);
        if (time!=null){
            long permissionTime = (long) time ;
            mTimeBetween= System.currentTimeMillis() - permissionTime;
            // Example: a refusal is saved at time T. If the object is built at T plus 3 days,
            // 259,200,000 ms is below 604,800,000, so the saved -1 states keep both groups out of
            // the list. At T plus 8 days both are reset to -100 and asked again, whichever group
            // was refused.
            if (mTimeBetween>PERMISSION_INTERVAL_TIME){
                SPUtils.put(TwConnectSDK.getInstance().getActivity(), SPUtils.PERMISSION_STORAGE_STATE, -100);
                SPUtils.put(TwConnectSDK.getInstance().getActivity(), SPUtils.PERMISSION_DEVICE_STATE, -100);
            }
        }

        mPermissionTips = new ArrayList<>();
        // Index 0 is the storage group and index 1 the phone-state group; the parallel arrays
        // below use the same order.
        List<String[]> permissions = new ArrayList<>();
        permissions.add(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE});
        permissions.add(new String[]{Manifest.permission.READ_PHONE_STATE});
        try {

            InitBeforeBean.DataDTO.SaveDetailDTO saveDetailDTO = dataDTO.getSaveDetail();
            InitBeforeBean.DataDTO.DeviceDetailDTO deviceDetailDTO = dataDTO.getDeviceDetail();
            // Without either detail the list stays empty, so checkPermission finds nothing and the
            // flow ends in prepareStartActivity, with code 201 when the save detail is the missing
            // one.
            if (saveDetailDTO == null || deviceDetailDTO == null) {
                return;
            }

            // isMust is true only for the value 1; any other value makes the group optional.
            boolean[] isMusts = {saveDetailDTO.getIsMust() == 1,
                    deviceDetailDTO.getIsMust() == 1};
            String[] title = {saveDetailDTO.getGameTitle(), deviceDetailDTO.getGameTitle()};
            String[] contents = {saveDetailDTO.getGameText(), deviceDetailDTO.getGameText()};
            String[] content2s = {saveDetailDTO.getDsResultDetail(), deviceDetailDTO.getDsResultDetail()};
            int[] isShowDialogs = {saveDetailDTO.getWinSwitch(), deviceDetailDTO.getWinSwitch()};

            // Only a saved state of -100 (pending) adds the entry; a saved -1 from an earlier
            // refusal skips the group until the seven-day reset above.
            Object objStorage = SPUtils.get(TwConnectSDK.getInstance().getActivity(), SPUtils.PERMISSION_STORAGE_STATE, -100);

            if (objStorage != null) {
                int result = (int) objStorage;

                if (result == -100){
                    PermissionTips permissionTips = new PermissionTips();
                    permissionTips.spKey = SPUtils.PERMISSION_STORAGE_STATE;
                    permissionTips.title = title[0];
                    permissionTips.content = contents[0];
                    permissionTips.content2 = content2s[0];
                    permissionTips.isMust = isMusts[0];
                    permissionTips.isRepeat = false;
                    permissionTips.permissions = permissions.get(0);
                    permissionTips.isShowDialog = isShowDialogs[0];
                    permissionTips.result = result;
                    // showPermissionDialog stores a value under the first permission name, so a
                    // non-empty value means the system prompt was already used once, and the
                    // rationale check in checkPermission decides whether to show it again.
                    String string = (String) SPUtils.get(TwConnectSDK.getInstance().getActivity(), permissionTips.permissions[0], "");
                    if (!TextUtils.isEmpty(string)) {
                        permissionTips.isFirstRequest = false;
                    }

                    mPermissionTips.add(permissionTips);
                }

            }

            Object objDevice = SPUtils.get(TwConnectSDK.getInstance().getActivity(), SPUtils.PERMISSION_DEVICE_STATE, -100);

            if (objDevice != null) {
                int result = (int) objDevice;
                if (result == -100){
                    PermissionTips permissionTips = new PermissionTips();
                    permissionTips.spKey = SPUtils.PERMISSION_DEVICE_STATE;
                    permissionTips.title = title[1];
                    permissionTips.content = contents[1];
                    permissionTips.content2 = content2s[1];
                    permissionTips.isMust = isMusts[1];
                    permissionTips.isRepeat = false;
                    permissionTips.permissions = permissions.get(1);
                    permissionTips.isShowDialog = isShowDialogs[1];
                    permissionTips.result = result;
                    String string = (String) SPUtils.get(TwConnectSDK.getInstance().getActivity(), permissionTips.permissions[0], "");
                    if (!TextUtils.isEmpty(string)) {
                        permissionTips.isFirstRequest = false;
                    }

                    mPermissionTips.add(permissionTips);
                }
            }

        } catch (Exception e) {
            // Any exception leaves the list with the entries added before it, and construction
            // still completes.
            LogUtil.e("init_before权限信息错误 -> " + e.toString());
            e.printStackTrace();
        }

    }

    /**
     * Entry point of the flow: shows the agreement dialog until it has been accepted once, and
     * goes straight to the permission step on later calls.
     */
    public void initShowAgreementDialog() {

        String agreement = (String) SPUtils.get(TwConnectSDK.getInstance().getActivity(), AGREEMENT, "");
        if (TextUtils.isEmpty(agreement)) {
            showAgreementDialog();
        } else {
            preparePermissionDialog();
        }
    }

    private void showAgreementDialog() {

        // With switch 1 a dialog that cannot be cancelled is shown, and with 0 the agreement
        // counts as accepted silently. Any other value takes neither branch, and no result reaches
        // the listener.
        if (dataDTO.getUserOnceDetail().getWinSwitch() == 1) {
            TwTemporaryAgreementDialog dialog = new TwTemporaryAgreementDialog();
            dialog.setData(dataDTO);
            dialog.setOnButtonClickListener(new TwTemporaryAgreementDialog.OnButtonClickListener() {
                @Override
                public void onLeftButtonClick() {
                    // Declining the agreement ends the whole process.
                    System.exit(0);
                }

                @Override
                public void onRightButtonClick() {
                    agreementResult();
                }
            });

            dialog.setCancelable(false);
            dialog.show(TwConnectSDK.getInstance().getActivity().getFragmentManager(), "TwTemporaryAgreementDialog");
        } else if (dataDTO.getUserOnceDetail().getWinSwitch() == 0) {
            agreementResult();
        }

    }

    private void agreementResult() {
        // Saving the flag makes initShowAgreementDialog skip the dialog on later launches.
        SPUtils.put(TwConnectSDK.getInstance().getActivity(), AGREEMENT, AGREEMENT);
        preparePermissionDialog();
    }


    private void preparePermissionDialog() {

        // Below API 23 permissions are granted at install time, so success is reported without
        // checking any entry.
        if (Build.VERSION.SDK_INT >= 23) {
            checkPermission();
        } else {
            if (permissionListern != null) {
                permissionListern.onPermissionSucc(200, "权限获取成功");
            }
        }
    }

    /**
     * Among the entries whose first permission is not granted, picks the first pending one, else
     * the last that is must or repeat. This method is re-entered from every grant or refusal
     * callback, so it walks the list until nothing qualifies.
     */
    private void checkPermission() {
        // These hold the last qualifying entry seen and its index; the index is passed on so that
        // callbacks update the same list element.
        PermissionTips shouldRePermissionTips = null;
        int currentPermissionIndex = -1;
        for (int i = 0; i < mPermissionTips.size(); i++) {
            LogUtil.e("查看权限  =  " + mPermissionTips.get(i).title);
            // Only the first permission of a group is checked; granted groups are skipped whatever
            // their result.
            if (Build.VERSION.SDK_INT >= 23 && ActivityCompat.checkSelfPermission(TwConnectSDK.getInstance().getActivity(), mPermissionTips.get(i).permissions[0]) != PackageManager.PERMISSION_GRANTED) {
                // Example: storage was refused earlier in this run (-1, must) and phone state is
                // pending. Index 0 is chosen first, then index 1 replaces it and breaks, so phone
                // state is asked. If phone state was refused too, storage stays chosen and its -1
                // result ends the flow below.
                if (mPermissionTips.get(i).result == -100 || mPermissionTips.get(i).isMust || mPermissionTips.get(i).isRepeat) {
                    shouldRePermissionTips = mPermissionTips.get(i);
                    currentPermissionIndex = i;
                    // A pending entry goes first, even after a refused must or repeat entry.
                    if (mPermissionTips.get(i).result == -100) {
                        break;
                    }
                }
            }
        }

        if (shouldRePermissionTips != null) {

            LogUtil.e("当前申请的权限是 = " + shouldRePermissionTips.title + "   result = " + shouldRePermissionTips.result);
            // Only a pending entry leads to a prompt. A chosen refused entry means no pending
            // entry remains, so it ends the recursion just like an empty selection.
            if (shouldRePermissionTips.result == -100) {
                if (shouldRePermissionTips.isFirstRequest || ActivityCompat.shouldShowRequestPermissionRationale(TwConnectSDK.getInstance().getActivity(), shouldRePermissionTips.permissions[0])) {
                    //第一次申请 或者 ActivityCompat.shouldShowRequestPermissionRationale 返回true
                    showPermissionTipsDialog(shouldRePermissionTips, currentPermissionIndex);
                } else {
                    // After an earlier prompt, the rationale is false when the user has chosen not
                    // to be asked again, so the entry is recorded as refused without any dialog.
                    onRefusedPermission(currentPermissionIndex);
                }
            } else {
                prepareStartActivity();
            }
        } else {
            prepareStartActivity();
        }
    }

    /**
     * Ends the flow: 200 when the config had a save detail, otherwise 201, the two codes declared
     * above; nothing is reported when no listener is set.
     */
    private void prepareStartActivity() {

        if (permissionListern != null) {

            if (dataDTO.getSaveDetail() != null) {
                permissionListern.onPermissionSucc(200, "权限获取成功");
            } else {
                permissionListern.onPermissionSucc(201, "协议通过");
            }
        }
    }

    /**
     * 显示提示框
     */
    private void showPermissionTipsDialog(PermissionTips permissionTips, int currentPermissionIndex) {
        // Switch 1 shows an explanation dialog before the system prompt, 0 goes straight to the
        // prompt, and other values do nothing.
        if (permissionTips.isShowDialog == 1) {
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
                            showPermissionDialog(permissionTips, currentPermissionIndex);
                        }
                    })
                    .setLiftClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            commomDialog.dismiss(false);
                            onRefusedPermission(currentPermissionIndex);
                        }
                    });
            // The first permission name doubles as the fragment tag.
            commomDialog.show(TwConnectSDK.getInstance().getActivity().getFragmentManager(), mPermissionTips.get(currentPermissionIndex).permissions[0]);

        } else if (permissionTips.isShowDialog == 0) {
            showPermissionDialog(permissionTips, currentPermissionIndex);
        }
    }

    /**
     * 打开对话框申请权限
     */
    private void showPermissionDialog(PermissionTips permissionTips, int currentPermissionIndex) {
        // Clearing the flag in memory and saving a marker under the first permission name make
        // later passes, in this run and on later launches, rely on the rationale check instead.
        mPermissionTips.get(currentPermissionIndex).isFirstRequest = false;
        SPUtils.put(TwConnectSDK.getInstance().getActivity(), permissionTips.permissions[0], "request");
        Permissions permissions = new Permissions(TwConnectSDK.getInstance().getActivity());
        // Each outcome re-enters checkPermission: a grant sets the result to 1 in memory only,
        // while a denial goes through onRefusedPermission and is saved.
        permissions.ensureEach(new PermissionsObserver() {
            @Override
            public void onNext(Permission permission) {

            }

            @Override
            public void onComplete(String unGrantedNames) {

            }

            @Override
            public void onGranted() {
                mPermissionTips.get(currentPermissionIndex).result = 1;
                LogUtil.e(mPermissionTips.get(currentPermissionIndex).title + "  权限允许");
                checkPermission();
            }

            @Override
            public void onDenied() {
                onRefusedPermission(currentPermissionIndex);
            }
        }, permissionTips.permissions);
    }

    /**
     * Setting -1 in memory keeps checkPermission from prompting this entry again in this run.
     * Saving -1 under the entry's key, together with the current time, keeps it out of the list on
     * later launches for seven days.
     */
    private void onRefusedPermission(int currentPermissionIndex) {
        mPermissionTips.get(currentPermissionIndex).result = -1;
        SPUtils.put(TwConnectSDK.getInstance().getActivity(), mPermissionTips.get(currentPermissionIndex).spKey, -1);
        //记录权限申请总拒绝时间
        SPUtils.put(TwConnectSDK.getInstance().getActivity(), SPUtils.PERMISSION_INTERVAL_TIME, System.currentTimeMillis());
        LogUtil.e(mPermissionTips.get(currentPermissionIndex).title + "  权限已拒绝");
        checkPermission();
    }

    /**
     * Either request code re-runs the selection against the current grant state; other codes are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 || requestCode == 20500) {
            checkPermission();
        }
    }

    /**
     * One permission group and its progress: result -100 is pending, 1 is granted and -1 is
     * refused, and spKey is the preference key where a refusal is saved.
     */
    class PermissionTips {
        public String spKey;
        public String title;
        public String content;
        public String content2;
        public boolean isFirstRequest = true;
        public int result = -100;
        public int isShowDialog = 1;
        public boolean isMust;
        public boolean isRepeat;
        public String[] permissions;
    }

    public interface PermissionListern {
        void onPermissionSucc(int code, String msg);

        void onPermissionReject(int code, String msg);
    }

    /**
     * Dialog button handler: for a must entry it exits the process. Otherwise it clears the repeat
     * flag, so the refused entry no longer qualifies, and re-runs the selection.
     */
    static class PermissionRepeatClickListener implements DialogInterface.OnClickListener{
        final PermissionDataManager.PermissionTips permissionTips;
        final int index;
        final PermissionDataManager permissionDataManager;

        PermissionRepeatClickListener(PermissionDataManager permissionDataManager,PermissionDataManager.PermissionTips permissionTips, int index) {
            this.permissionDataManager=permissionDataManager;
            this.permissionTips = permissionTips;
            this.index = index;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            if (permissionTips.isMust) {
                System.exit(0);
            } else {
                permissionDataManager.mPermissionTips.get(index).isRepeat = false;
                permissionDataManager.checkPermission();
            }
        }

    }

    /**
     * Refuse-button handler that marks the entry refused in memory only; unlike
     * onRefusedPermission it saves nothing, and then it re-runs the selection.
     */
    static class RefuseClickListener implements View.OnClickListener{
        final TwCommomDialog commomDialog;
        final int index;
        final PermissionDataManager permissionDataManager;

        RefuseClickListener(PermissionDataManager permissionDataManager,TwCommomDialog commomDialog, int index) {
            this.permissionDataManager=permissionDataManager;
            this.commomDialog = commomDialog;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            commomDialog.dismiss(false);
            permissionDataManager.mPermissionTips.get(index).result = -1;
            permissionDataManager.checkPermission();
        }
    }

    /**
     * Agree-button handler matching the inline one in showPermissionTipsDialog: it dismisses the
     * dialog and opens the system prompt.
     */
    static class ShowPermissionClickListener implements View.OnClickListener{
        final TwCommomDialog commomDialog;
        final PermissionDataManager.PermissionTips permissionTips;
        final int index;
        final PermissionDataManager permissionDataManager;

        ShowPermissionClickListener(PermissionDataManager permissionDataManager,TwCommomDialog commomDialog, PermissionDataManager.PermissionTips permissionTips, int index) {
            this.permissionDataManager=permissionDataManager;
            this.commomDialog = commomDialog;
            this.permissionTips = permissionTips;
            this.index = index;
        }

        @Override
        public void onClick(View v) {
            commomDialog.dismiss();
            permissionDataManager.showPermissionDialog(permissionTips, index);
        }
    }

    /**
     * Observer form of the inline callbacks in showPermissionDialog, except that a denial only
     * sets -1 in memory and is not saved.
     */
    static class PermissionResultObserver implements PermissionsObserver{
        final int index;
        final PermissionDataManager permissionDataManager;

        PermissionResultObserver(PermissionDataManager permissionDataManager,int index) {
            this.permissionDataManager=permissionDataManager;
            this.index=index;
        }

        @Override
        public void onNext(Permission permission) {

        }

        @Override
        public void onComplete(String unGrantedNames) {

        }

        @Override
        public void onGranted() {
            permissionDataManager.mPermissionTips.get(index).result = 1;
            permissionDataManager. checkPermission();
        }

        @Override
        public void onDenied() {
            permissionDataManager. mPermissionTips.get(index).result = -1;
            permissionDataManager. checkPermission();
        }
    }

}
