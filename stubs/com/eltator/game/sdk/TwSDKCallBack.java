package com.eltator.game.sdk;

import com.eltator.game.sdk.verify.TwUser;
import com.eltator.gamesdk.net.model.ExtensionBean;

/**
 * Stand-in for the game SDK's callback: what TwAPI answers through.
 */
public interface TwSDKCallBack {
    void onInitResult(int result);

    void onExitResult(boolean isExit);

    void onLoginResult(TwUser user);

    void onLogoutResult(int result);

    void onPayResult(int result);

    void onExtension(ExtensionBean object);

    void onDeleteAccountResult(boolean success);
}
