/*
 * Shows a draggable floating button in a PopupWindow anchored to the host activity's content view;
 * tapping it opens either a web page or a user-center dialog. startFloatView inflates the layout
 * and places it through showPop. It then starts a 100 ms timer that swaps in a small docked icon
 * after about three seconds, and registers the flip sensor. onTouch drags the popup, restarts the
 * timer on release and hands off to floatViewToGo, which snaps the popup to the nearer side. The
 * position fields (mScreenX, mScreenY, isPopInRight) and the shrink flags are shared by the touch
 * handler, the timer task and the snap code.
 */
package com.eltator.gamesdk.floatView;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;

import com.eltator.game.sdk.TWSDK;
import com.eltator.game.sdk.connect.TwConnectSDK;
import com.eltator.game.sdk.utils.TWHttpUtils;
import com.eltator.gamesdk.activity.TwCommonWebActivity;
import com.eltator.gamesdk.dialog.TwUserCenterDialog;
import com.eltator.gamesdk.glide.Glide;
import com.eltator.gamesdk.net.http.Callback;
import com.eltator.gamesdk.net.http.TwHttpUtils;
import com.eltator.gamesdk.net.model.GameEventBean;
import com.eltator.gamesdk.net.model.InitBean;
import com.eltator.gamesdk.net.status.TwBaseInfo;
import com.eltator.gamesdk.utils.DisplayUtil;
import com.eltator.gamesdk.utils.JsonUtils;
import com.eltator.gamesdk.utils.SPUtils;
import com.eltator.gamesdk.utils.TurnHideSensorUtils;
import com.eltator.gamesdk.utils.TwUtils;
import com.eltator.logreport.LogReportUtils;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

public class TwFloatView extends PopupWindow implements View.OnTouchListener {

    /**
     * Lazily created by getInstance, so the same popup and its state are reused across
     * startFloatView calls.
     */
    private static TwFloatView mInstance;

    private Activity mContext;
    /**
     * mScreenX/mScreenY hold the popup's resting position and are the origin that drag deltas are
     * added to.
     */
    private int mScreenY = 0;
    private int mScreenX = 0;
    private View mParentView;
    /**
     * Position during a drag; dy is copied into mScreenY on ACTION_UP.
     */
    private int dx;
    private int dy;
    /**
     * Raw screen coordinates captured at ACTION_DOWN, used for drag deltas and the tap-versus-drag
     * test.
     */
    private int lastX;
    private int lastY;
    private boolean mIsFloatViewSmall;
    private ImageButton mFloatView;
    private Timer mTimer;
    private TimerTask mTimerTask;
    private int mCnt;
    /**
     * Set by the timer at tick 28, letting the next ACTION_DOWN restore the normal image.
     */
    private boolean mIsFloatSmall = false;
    private View mFloatLayout;
    /**
     * True when docked on the right edge, where mScreenX equals the screen width rather than the
     * popup's left edge.
     */
    private boolean isPopInRight = false;

    /**
     * A value of 1 makes a tap open mMixSdkUrl in TwCommonWebActivity; both come from the cached
     * init data.
     */
    private int mUseMixSdk ;
    private String mMixSdkUrl;
    private GameEventBean gameEventBean;

    public static TwFloatView getInstance() {
        if (mInstance == null) {
            mInstance = new TwFloatView();
        }
        return mInstance;
    }

    /**
     * mContext must be set first because initView inflates from it; the timer starts after
     * initView because its task posts to mFloatView.
     */
    public void startFloatView(Activity context) {
        mContext = context;
        initView();
        startTimer();
        initSensor(false);
    }

    /**
     * Acts only when the device supports the sensor and the stored SUPPORTSENSOR flag is true. The
     * callback hides the button on isHide and otherwise shows it only while a user is logged in.
     * Passing true also hides the button at once.
     */
    public void initSensor(boolean isGameInfoFecthOver) {
        if (TurnHideSensorUtils.getInstance().isSupportSensor(mContext)) {
            boolean isSupportSensor = (boolean) SPUtils.get(mContext, SPUtils.SUPPORTSENSOR, false);
            if (isSupportSensor) {
                TurnHideSensorUtils.getInstance().registerSensor(new TurnHideSensorUtils.SensorCallback() {
                    @Override
                    public void onReverseUp(boolean isHide) {
                        Log.e("eltator", "isHide:" + isHide);
                        if (isHide && mFloatView != null) {
                            mFloatView.setVisibility(View.INVISIBLE);
                        } else {
                            if (TWSDK.getInstance().getUser() != null) {
                                if (mFloatView != null)
                                    mFloatView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                TurnHideSensorUtils.getInstance().setHideValue(isGameInfoFecthOver);
                if (isGameInfoFecthOver) {
                    if (mFloatView != null)
                        mFloatView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Returns the same condition that gates initSensor, so the lifecycle methods below leave
     * visibility to the sensor callback when it is true.
     */
    private boolean getIsSupportsFloating() {
        if (TurnHideSensorUtils.getInstance().isSupportSensor(mContext)) {
            return (boolean) SPUtils.get(mContext, SPUtils.SUPPORTSENSOR, false);
        }
        return false;
    }

    private void initView() {
        // Resource ids are resolved by name through TwUtils.addRInfo.
        mFloatLayout = LayoutInflater.from(mContext).inflate(TwUtils.addRInfo("layout", "eltator_service_floatwindow"), null, false);
        mFloatView = mFloatLayout.findViewById(TwUtils.addRInfo("id", "img_floatwindows"));
        mFloatView.setBackgroundResource(TwUtils.addRInfo("drawable", getFloatNormal()));
        ViewGroup viewGroup = (ViewGroup) mContext.getWindow().getDecorView();
        // The decor view's first child is the anchor passed to showAtLocation; showPop does
        // nothing while it is null.
        mParentView = viewGroup.getChildAt(0);
        mFloatView.setOnTouchListener(this);
        mFloatView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //上报悬浮窗
                LogReportUtils.getDefault().onIntervalReport("150");
                // Taps do nothing while mIsFloatViewSmall is true. The dialog receives
                // gameEventBean, which is still null if initHongBao has not returned.
                if (!mIsFloatViewSmall) {
					if(mUseMixSdk == 1){
						mContext.startActivity(new Intent(mContext, TwCommonWebActivity.class)
								.putExtra("url", mMixSdkUrl));
					}else{
						TwUserCenterDialog twUserCenterDialog = new TwUserCenterDialog();
						Bundle bundle = new Bundle();
						bundle.putSerializable("gameEventBean",gameEventBean);
						twUserCenterDialog.setArguments(bundle);
						twUserCenterDialog.show(mContext.getFragmentManager(),"twUserCenterDialog");
					}
                }
            }
        });
        // If the cached JSON yields no bean, mUseMixSdk stays 0 and taps take the dialog path.
        String mInitDataCache = (String) SPUtils.get(mContext, "INITLOGINDATA", "");
        InitBean mInitBean = JsonUtils.fromJson(mInitDataCache, InitBean.class);
        if(mInitBean != null){
        	mUseMixSdk = mInitBean.getUse_mix_sdk();
			mMixSdkUrl  = mInitBean.getMix_sdk_url();
		}

        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        setContentView(mFloatLayout);
        // Called before showPop so the flag is in place when the popup is first shown.
        setLayoutInScreenEnable(true);
        showPop();
    }


    /**
     * Sets PopupWindow's private mLayoutInScreen field by reflection on API 21 and above; any
     * reflection failure is only logged.
     */
    public void setLayoutInScreenEnable(boolean layoutInScreenEnable) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        try {
            Field mLayoutInScreen = PopupWindow.class.getDeclaredField("mLayoutInScreen");
            mLayoutInScreen.setAccessible(layoutInScreenEnable);
            mLayoutInScreen.set(this, layoutInScreenEnable);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
    }

    /**
     * 悬浮窗缩小定时器
     */
    private void startTimer() {
        // Ticks every 100 ms from the start. Tick 28 (about 2.8 s) marks the button as shrinkable.
        // Tick 30 posts the image swap to the UI thread, since run() executes on the Timer thread,
        // and then cancels itself.
        mIsFloatSmall = false;
        mCnt = 0;
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                mCnt++;
                if (mCnt == 28) {
                    mIsFloatSmall = true;
                }
                if (mCnt >= 30) {
                    mFloatView.post(new Runnable() {
                        @Override
                        public void run() {
                            mFloatView.setBackgroundResource(TwUtils.addRInfo("drawable", getFloatSmall()));
                            if (isPopInRight) {
                                getContentView().measure(0, 0);
                                // When docked right, moves the popup to x = screen width so the
                                // small icon sits against the right edge.
                                update((int) TwUtils.getRealScreenWidth(mContext), mScreenY, -1, -1);
                            }
                        }
                    });
                    cancelTimer();
                }
            }
        };
        mTimer.schedule(mTimerTask, 0, 100);
    }

    /**
     * Null checks make repeated calls harmless; mCnt is reset so the next startTimer counts from
     * zero.
     */
    private void cancelTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        if (mTimerTask != null) {
            mTimerTask.cancel();
            mTimerTask = null;
        }
        mCnt = 0;
    }

    /**
     * dismiss is posted to the UI thread and wrapped in try because this may run while the
     * activity is tearing down.
     */
    public void onDestroyFloatView() {
        if (mContext != null) {
            if (isShowing()) {
                mContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
            cancelTimer();
        }
        if (TurnHideSensorUtils.getInstance().isSupportSensor(mContext)) {
            TurnHideSensorUtils.getInstance().unRegisterSensor();
        }
    }

    /**
     * Position comes from the FLOATVIEWSTATE metadata string. "top" gives y = 0, "bottom" gives
     * the screen height, and anything else gives half of it. "right" puts x at the real screen
     * width. For example, "bottom_right" on a 1080×1920 screen shows the popup at (1080, 1920).
     */
    public void showPop() {
        Log.i("eltator", "showPop");
        if (mParentView != null && !isShowing()) {
            String mFloatState = TWHttpUtils.getStringFromMateData(mContext, "FLOATVIEWSTATE");
            if (mFloatState.contains("top")) {
                mScreenY = 0;
                // dy is seeded so that an ACTION_UP without any move writes back the same mScreenY
                // instead of 0.
                dy = mScreenY;
            } else if(mFloatState.contains("bottom")){
                mScreenY = (int) TwUtils.getScreenHeight(mContext);
                dy = mScreenY;
            } else {
                mScreenY = (int)TwUtils.getScreenHeight(mContext)/2;
                dy = mScreenY;
            }
            if (mFloatState.contains("right")) {
                mScreenX = (int) TwUtils.getRealScreenWidth(mContext);
                isPopInRight = true;
            } else {
                mScreenX = 0;
            }
            showAtLocation(mParentView, Gravity.TOP | Gravity.LEFT, mScreenX, mScreenY);
        }
    }


    /**
     * Posts the gameEvent request with the username and the token as phpsessid, or empty strings
     * when no user is set. Errors are ignored.
     */
    public void initHongBao(){
        String uname = "";
        if (TWSDK.getInstance().getUser() != null && !TextUtils.isEmpty(TWSDK.getInstance().getUser().getUsername())) {
        	uname = TWSDK.getInstance().getUser().getUsername();
        }
        String phpsessid = "";
        if (TWSDK.getInstance().getUser() != null && !TextUtils.isEmpty(TWSDK.getInstance().getUser().getToken())) {
            phpsessid = TWSDK.getInstance().getUser().getToken();
        }
        TwHttpUtils.getInstance().postBASE_URL().addDo("gameEvent")
                .addParams("uname", uname)
                .addParams("phpsessid", phpsessid)
                .build()
                .execute(new Callback<GameEventBean>(GameEventBean.class) {
                    @Override
                    protected void onError(int ret, String msg) {

                    }

                    @Override
                    protected void onNext(GameEventBean t) {
                        // Stored before the icon check because onTouch and the click handler read
                        // it regardless of status.
                        gameEventBean = t;
                        if (mFloatView != null) {
                        	if(t.getData().getEventInfo() != null && t.getData().getEventInfo().isStatus()){
								// When the event is active, its icon replaces the button image as
								// a 55 dp GIF.
								Glide.with((Activity)mContext)
										.load(t.getData().getEventInfo().getIcon()).asGif()
										.override(DisplayUtil.dip2px(mContext, 55), DisplayUtil.dip2px(mContext, 55))
										.fitCenter()
										.into(mFloatView);
							}
                        }
                    }
                });
    }

    /**
     * Hides the button unconditionally; onResume shows it only for a logged-in user with sensor
     * mode off.
     */
    public void onPause() {
        if (mFloatView != null)
            mFloatView.setVisibility(View.INVISIBLE);
    }

    public void onResume() {
        if (TWSDK.getInstance().getUser() != null && !getIsSupportsFloating()) {
            if (mFloatView != null) {
                mFloatView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Like onResume but without the logged-in user check.
     */
    public void resumePop() {
        if (mFloatView != null && !getIsSupportsFloating()) {
            mFloatView.setVisibility(View.VISIBLE);
        }
    }

    public void ondismiss() {
        if (mFloatView != null && !getIsSupportsFloating()) {
            mFloatView.setVisibility(View.INVISIBLE);
        }
    }


	public String getFloatNormal(){
		// When gEltatorLogo is "1", the _qudao drawable variant is used.
		if(TwConnectSDK.isEltator() && (!"1".equals(TwBaseInfo.gEltatorLogo))){
			return "eltator_toolbar_normalbtn";
		}else{
			return "eltator_toolbar_normalbtn_qudao";
		}
	}

	/**
	 * Uses the same condition as getFloatNormal to choose the left-docked drawable variant.
	 */
	public String getFloatSmall(){
		if(TwConnectSDK.isEltator() && (!"1".equals(TwBaseInfo.gEltatorLogo))){
			return "eltator_toolbar_normalbtn_left";
		}else{
			return "eltator_toolbar_normalbtn_left_qudao";
		}
	}

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the shrink timer here means the icon cannot shrink mid-drag; ACTION_UP
                // restarts it.
                cancelTimer();
                lastX = (int) event.getRawX();
                lastY = (int) event.getRawY();
                // With event info carrying a non-empty address, the tap is always treated as a
                // normal click.
                if(gameEventBean != null && gameEventBean.getData().getEventInfo() != null && !TextUtils.isEmpty(gameEventBean.getData().getEventInfo().getAddress())){
					mIsFloatViewSmall = false;
				}else{
					if (mIsFloatSmall) {
						mFloatView.setBackgroundResource(TwUtils.addRInfo("drawable", getFloatNormal()));
						mIsFloatViewSmall = false;
						// Returning true consumes the down event, so this touch only restores the
						// normal image and does not go on to a click.
						return true;
					}
				}
                break;
            case MotionEvent.ACTION_MOVE:
                // Adds the raw drag delta to the resting x. When docked right, the content width
                // is subtracted to get the left edge. Example: width 1080, content 150, drag −100
                // gives 1080 − 100 − 150 = 830.
                dx = (int) event.getRawX() - lastX + mScreenX;
                if (isPopInRight) {
                    dx -= getContentView().getWidth();
                }
                dy = (int) event.getRawY() - lastY + mScreenY;
                update(dx, dy, -1, -1);
                break;
            case MotionEvent.ACTION_UP:
                mScreenY = dy;
                startTimer();
                // A move under 10 px on both axes returns false so the view's own click handling
                // sees a tap; otherwise the popup snaps and the event is consumed.
                if (Math.abs((int) event.getRawX() - lastX) < 10 && Math.abs((int) event.getRawY() - lastY) < 10) {
                    return false;
                }
                floatViewToGo();
                return true;
        }
        return false;
    }


    public void floatViewToGo() {
        // isDestroyed exists only from API 17, so it is checked only on newer versions; the snap
        // is skipped for a finishing or destroyed activity.
        if (mFloatLayout != null && mContext != null && !mContext.isFinishing() && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN_MR1 || !mContext.isDestroyed())) {
            int[] v_XY = new int[2];
            getContentView().getLocationOnScreen(v_XY);
            // Compares the popup's left edge with half the screen width. On a 1080 px screen, x =
            // 400 snaps left to 0, and x = 700 snaps right to 1080 minus the content width.
            if (v_XY[0] < ((int) TwUtils.getRealScreenWidth(mContext)) >> 1) {
                mScreenX = 0;
                update(mScreenX, mScreenY, -1, -1);
                isPopInRight = false;
            } else {
                getContentView().measure(0, 0);
                mScreenX = (int) TwUtils.getRealScreenWidth(mContext);
                update(mScreenX - getContentView().getWidth(), mScreenY, -1, -1);
                isPopInRight = true;
            }
        }
    }
}
