/*
 * Hosts the game screen and bridges it to TwAPI. onCreate starts the SDK with a callback that
 * turns login, logout, exit and account-deletion events into sendCallback messages for the game.
 * The game-facing overrides turn the game's JSON strings and commands into TwAPI calls. The user
 * ID from the latest login is kept and copied into role data at submission. Most lifecycle
 * overrides call super first and then the matching TwAPI hook.
 */
package com.eltator.mobile.wzcq;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;

import com.eltator.game.sdk.TWPayParams;
import com.eltator.game.sdk.TWUserExtraData;
import com.eltator.game.sdk.TwSDKCallBack;
import com.eltator.game.sdk.verify.TwUser;
import com.eltator.gamesdk.TwAPI;
import com.eltator.gamesdk.net.model.ExtensionBean;

import my.alvinex.common.MainActivityBase;
import my.alvinex.common.event.EventReporter;
import my.alvinex.common.version.ExtendData;
import my.alvinex.common.version.PayInfo;

import org.json.JSONObject;

public class MainActivity extends MainActivityBase {

	/**
	 * 登录回调函数名称,这里为 "OnEltaTorLoginSuc"
	 */
	public static final String CALLBACK_LOGIN = "OnEltaTorLoginSuc";

	/**
	 * Set on each login callback and still 0 before any login, so role data submitted earlier
	 * carries user ID 0.
	 */
	private int userId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		TwAPI.getInstance();
		// Orientation is set on the SDK before initSDK receives this activity and its saved state.
		TwAPI.getInstance().setScreenOrientation(1);
		TwAPI.getInstance().initSDK(this,savedInstanceState,new TwSDKCallBack() {
			/**
			 * SDK初始化回调通知
			 */
			@Override
			public void onInitResult(int result) {

			}

			/**
			 * SDK退出通知 当SDK退出时会回调该接口。
			 */
			@Override
			public void onExitResult(boolean isExit) {
				// Only a confirmed exit is sent to the game; when isExit is false nothing is sent.
				if (isExit) {
					sendCallback(EventReporter.EXIT_CALLBACK,"");
				}
			}

			/**
			 * SDK登录通知
			 */
			@Override
			public void onLoginResult(TwUser user) {
				onLoginCallback(user);
			}

			/**
			 * SDK注销通知 当使用SDK注销功能，SDK会回调此接口
			 */
			@Override
			public void onLogoutResult(int result) {
				// The result code is ignored, so every logout notification sends an empty logout
				// callback.
				sendLogoutCallback("");
			}

			/**
			 * 支付结果通知函数 result为支付结果
			 */
			@Override
			public void onPayResult(int result) {

			}

			/**
			 * 扩展接口回调
			 */
			@Override
			public void onExtension(ExtensionBean object) {

			}

			/**
			 * 注销账号回调
			 */
			@Override
			public void onDeleteAccountResult(boolean success){
				// A successful deletion sends ResetAgreeProtocol and then a logout callback, both
				// with empty payloads; a failed deletion sends nothing.
				if (success) {
					sendCallback("ResetAgreeProtocol","");
					sendLogoutCallback("");
				}
			}
		});
	}
	/**
	 * Stores the user ID and sends a JSON string such as {"userid":123,"Token":"abc"} under
	 * CALLBACK_LOGIN; if a put throws, the keys added so far are kept and the callback is still
	 * sent.
	 */
	private void onLoginCallback(TwUser lr) {
		this.userId = lr.getUserID();
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("userid",lr.getUserID());
			jsonObject.put("Token",lr.getToken());
		} catch (Exception localException){

		}
		sendCallback(CALLBACK_LOGIN,jsonObject.toString());
	}
	
	@Override
    public void initOnCreate()
    {
    }

	@Override
	public void pay(String json){
		Log.d("=pay=" , json);
		PayInfo payData = PayInfo.parse(json);
		TWPayParams params = new TWPayParams();
		// The buy count and coin amount are always 1 and 100, whatever the incoming JSON contains.
		params.setBuyNum(1);//购买商品数量
		params.setCoinNum(100);//商品对应的游戏货币数量
		params.setExtension(payData.extension);//透传参数
		// Price and role level are parsed with Integer.parseInt, so a null or non-numeric value
		// throws NumberFormatException before any payment starts.
		params.setPrice(Integer.parseInt(payData.price));//订单价格
		params.setProductId(payData.productId);//商品Id
		params.setProductName(payData.productName);//商品名称
		// The product description reuses the product name because the parsed data has no separate
		// description.
		params.setProductDesc(payData.productName);//商品描述
		params.setRoleId(payData.roleId);//角色编号
		params.setRoleLevel(Integer.parseInt(payData.roleLevel));//角色等级
		params.setRoleName(payData.roleName); //角色名
		params.setServerId(payData.serverId); //服务器编号
		params.setServerName(payData.serverName); //服务器名称
		params.setVip(payData.vip); //VIP等级
		// The SDK pay call goes through runOnUiThread, which runs it at once when already on the
		// UI thread and queues it otherwise.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				TwAPI.getInstance().pay(MainActivity.this, params);
			}
		});

	}

	@Override
	public void logout(){
		// The game's logout maps to TwAPI.exit, while changeAccount and logoutAccount both map to
		// TwAPI.logout.
		TwAPI.getInstance().exit(this);
	}

	@Override
	public void login(String s) {

	}

	@Override
	public void login(){
		TwAPI.getInstance().login(this);
	}

	@Override
	public void changeAccount(){
		TwAPI.getInstance().logout(MainActivity.this);
	}

	@Override
	public void logoutAccount(){
		TwAPI.getInstance().logout(MainActivity.this);

	}

	public void deleteAccount(){
		TwAPI.getInstance().deleteAccount(this);
	}

	public void showAgreementDialog(){
		TwAPI.getInstance().showAgreementDialog();
	}

	public String GetAgreement(){
		return TwAPI.getInstance().getAgreement();
	}

	@Override
    public void onStart()
    {
    	super.onStart();
    	/**********************内部勿动***********************/
    	TwAPI.getInstance().onStart();
    	/**********************内部勿动***********************/
    }
    @Override
    public void onStop()
    {
    	super.onStop();
    	/**********************内部勿动***********************/
    	TwAPI.getInstance().onStop();
    	/**********************内部勿动***********************/
    }
    @Override
    public void onResume()
    {
    	super.onResume();
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onResume();
		/**********************内部勿动***********************/
    }
    @Override
    public void onPause()
    {

    	super.onPause();
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onPause();
		/**********************内部勿动***********************/
    }
    @Override
    protected void onRestart()
    {
    	super.onRestart();
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onRestart();
		/**********************内部勿动***********************/
    }
    @Override
    public void onBackPressed()
    {
    	// The base back handling runs first, then TwAPI.exit is called.
    	super.onBackPressed();
    	/**********************内部勿动***********************/
		TwAPI.getInstance().exit(this);
		/**********************内部勿动***********************/
    }
    @Override
    public void onDestroy()
    {
    	super.onDestroy();
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onDestroy();
		/**********************内部勿动***********************/
    }
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
    	super.onSaveInstanceState(outState);
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onSaveInstanceState(outState);
		/**********************内部勿动***********************/
    }
    
    @Override
    public void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onNewIntent(intent);
		/**********************内部勿动***********************/
	}
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onWindowFocusChanged(hasFocus);
		/**********************内部勿动***********************/
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
    	super.onConfigurationChanged(newConfig);
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onConfigurationChanged(newConfig);
		/**********************内部勿动***********************/
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	super.onActivityResult(requestCode, resultCode, data);
    	/**********************内部勿动***********************/
		TwAPI.getInstance().onActivityResult(requestCode, resultCode, data);
		/**********************内部勿动***********************/
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK){
			TwAPI.getInstance().exit(this);
		}
		return false;
	}

	/**
	 * 提交角色信息
	 *
	 * @param jsonStr
	 */
	@Override
	public void submitExtendData(String jsonStr)
	{
		ExtendData d = ExtendData.parse(jsonStr);
		// 类型1和6不提交，类型7按类型1提交
		if (d.type != 1 && d.type != 6) {
			TWUserExtraData extraData = new TWUserExtraData();
			// For example, type 7 is submitted with data type 1, type 3 is submitted as 3, and
			// types 1 and 6 return without submitting.
			extraData.setDataType(d.type == 7 ? 1 : d.type);
			extraData.setUserID(userId);
			// The server ID and money amount are turned into strings by concatenating them with an
			// empty string.
			extraData.setServerID("" + d.serverId);
			extraData.setServerName(d.serverName);
			extraData.setRoleName(d.roleName);
			extraData.setRoleLevel(d.roleLevel);
			extraData.setRoleID(d.roleId);
			extraData.setMoneyNum("" + d.moneyNum);
			extraData.setRoleCreateTime(d.roleCreateTime);
			extraData.setGuildId(d.guildId);
			extraData.setGuildName(d.guildName);
			extraData.setGuildLevel(d.guildLevel);
			extraData.setGuildLeader(d.guildLeader);
			extraData.setPower(d.power);
			extraData.setProfessionid(d.professionId);
			extraData.setProfession(d.profession);
			extraData.setGender(d.gender);
			// A null or empty professionRoleId becomes 0; any other value must parse as an int, or
			// the submission throws NumberFormatException.
			if (d.professionRoleId != null && !d.professionRoleId.equals("")) {
				extraData.setProfessionroleid(Integer.parseInt(d.professionRoleId));
			} else extraData.setProfessionroleid(0);
			extraData.setProfessionrolename(d.professionRoleName);
			extraData.setVip(d.vip);
			// The guild role fields and the balance label are fixed values, not taken from the
			// parsed data.
			extraData.setGuildroleid(0);
			extraData.setGuildrolename("无");
			extraData.setRoleGradeUTime(d.roleGradeUTime);
			extraData.setBalance("元宝");
			TwAPI.getInstance().submitExtendData(this, extraData);
		}
	}
}
