/*
 * Links an external core kit to the SdkBase channel interface. init builds the kit, wires its
 * login, logout, buy and server-list events to SdkBase props and completion calls, then reports
 * init done at once. login and checkOrder only forward to the kit; results come back through the
 * event handlers, which set UIN, SESSION and LOGIN_STAT and call loginDone, logoutDone or
 * checkOrderDone. The EasyTouch floating view is hidden on stop and shown again on resume, after a
 * buy result and after an activity result with request code 1. login, checkOrder and extendFunc
 * call the kit directly, so init must run first.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.dordetor.softstarsdk.AnalyticsApplication;
import com.dordetor.softstarsdk.dordetorCoreKit;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkDordeTor extends SdkBase {
    private static final String TAG = "SdkDordeTor";

    /**
     * Set by sdkOnStop and cleared by sdkOnResume, so the view is shown again only after a stop
     * and not after a pause alone.
     */
    private boolean pause = false;
    private dordetorCoreKit msoftstarCoreKit;

    // 回到遊戲時需重新顯示EasyTouch的requestCode
    private int Request_OK = 1;

    /**
     * The buy handler reads this field, so a buy result is applied to the order most recently
     * passed to checkOrder.
     */
    private OrderInfo order;// 保存checkOrder

    public SdkDordeTor(Context ctx) {
        super(ctx);
    }

    @Override
    public void init(final OnFinishInitListener cbListener) {
        UniSdkUtils.i(TAG, "init");
        PackageTable.init(myCtx);
        // The kit needs an Activity, so this cast throws ClassCastException when the context is
        // not an Activity.
        msoftstarCoreKit = new dordetorCoreKit((Activity) myCtx, "NAS_G");
        if (getPropInt("DEBUG_MODE", 0) == 1) { // 1 => debug mode; 0 => commit mode;
            AnalyticsApplication.setDebug(true);
        }
        Log.e(TAG, "SDK Verion : " + msoftstarCoreKit.sdk_version());
        Log.d(TAG, "Firebase token= " + FirebaseInstanceId.getInstance().getToken()); // firebase token
        // The version event is only logged; nothing waits for it.
        msoftstarCoreKit.setOnVersionEvent(new dordetorCoreKit.OnVersionEvent() {
            @Override
            public void onCompleted(String s) {
                Log.e(TAG, "OnVersionEvent:" + s);
            }
        });

        //登入
        msoftstarCoreKit.setOnLoginEvent(new dordetorCoreKit.OnLoginEvent() {

            //登入成功
            @Override
            public void onSuccess(String guid, String token) {
                Log.e(TAG, "Login success:" + guid);

                // getLoginUid and getLoginSession later return the guid and token stored here, and
                // only after the LOGIN_STAT and loginDone steps below mark the user as logged in.
                msoftstarCoreKit.doGameLog(); // game event log
                msoftstarCoreKit.createEasyTouchView();
                setPropStr("UIN", guid);
                setPropStr("SESSION", token);
                setPropInt("LOGIN_STAT", 1);
                loginDone(0);
            }

            // 登入失敗
            @Override
            public void onError(String s) {
                Log.e(TAG, "Login error:" + s);
                setPropInt("LOGIN_STAT", 0);
                // Reports the failure to SdkBase with code 2, against 0 on success.
                loginDone(2);
            }
        });

        //登出
        msoftstarCoreKit.setOnLogoutEvent(new dordetorCoreKit.OnLogoutEvent() {
            @Override
            public void onCompleted(String s) {
                Log.e(TAG, "Logout : " + s);
                if (msoftstarCoreKit != null) {
                    msoftstarCoreKit.closeEasyTouchView();
                }
                // After closing the view, common props are reset before logoutDone(0) is reported.
                resetCommonProp();
                logoutDone(0);
            }
        });

        //付费
        msoftstarCoreKit.setOnBuyEvent(new dordetorCoreKit.OnBuyEvent() {
            @Override
            public void onCompleted(String s) {
                Log.e(TAG, "payment : " + s);
                JSONObject extraJson = new JSONObject();
                try {
                    JSONObject responseJson = new JSONObject(s);
                    msoftstarCoreKit.showEasyTouchView();

                    // Example: {"auth":"1"} sets status 2 and {"auth":"0"} sets 3; any other value
                    // keeps the order's current status. When s is not JSON or has no auth, the
                    // catch is taken, the view is not reshown and the status is unchanged.
                    switch (responseJson.getString("auth")) {
                        case "1":
                            order.setOrderStatus(2);
                            break;
                        case "0":
                            order.setOrderStatus(3);
                            break;
                    }

                    extraJson.putOpt("func", "SdkDordeTor.payCallback");
                    extraJson.putOpt("step", "checkOrderDone");
                    // The order status goes as a string, e.g. "2" after an auth of "1".
                    extraJson.putOpt("unisdk_code", "" + order.getOrderStatus());
                    extraJson.putOpt("raw_code", "" + s);
                    extraJson.putOpt("raw_msg", s);
                } catch (JSONException e1) {
                    UniSdkUtils.d(TAG, "extraJson:"+e1.getMessage());
                }
                // Runs even when parsing failed, so the game always gets checkOrderDone, then with
                // whatever status the order already had.
                saveClientLog(null, extraJson.toString());
                checkOrderDone(order);
            }
        });

        //伺服器列表
        msoftstarCoreKit.setOnGetServerListEvent(new dordetorCoreKit.OnGetServerListEvent() {
            //伺服器列表
            @Override
            public void onCompleted(String s) {
                Log.e(TAG, "Server List:" + s);
            }
        });

        // Reports success right after wiring, without waiting for any kit event or for
        // PackageTable to finish loading.
        cbListener.finishInit(0);
    }

    @Override
    public void login() {
        UniSdkUtils.i(TAG, "login, myCtx:" + myCtx);
        if (myCtx == null) {
            return;
        }
        // The result comes back through the OnLoginEvent handler set in init.
        msoftstarCoreKit.sdk_login();

    }

    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout, myCtx:" + myCtx);
        // logout and switchAccount only log and check the context; they call nothing on the kit,
        // so no logout event follows from them.
        if (myCtx == null) {
            return;
        }
    }

    @Override
    public void switchAccount() {
        UniSdkUtils.i(TAG, "switchAccount, myCtx:" + myCtx);
        if (myCtx == null) {
            return;
        }
    }

    @Override
    public void checkOrder(OrderInfo order) {
        this.order = order;
        UniSdkUtils.i(TAG, "checkOrder, myCtx:" + myCtx);
        if (myCtx == null) {
            return;
        }

        // The server ID comes from the USERINFO_HOSTID prop, or "0" when it is not set.
        msoftstarCoreKit.setServerID(getPropStr("USERINFO_HOSTID", "0"));

        Map<String, String> map = order.getSdkPids();
        UniSdkUtils.d("调试", "计费商品id列表:" + map.toString());
        // The order id is passed through setChaname, the same setter extendFunc uses for a
        // character name.
        msoftstarCoreKit.setChaname(order.getOrderId());
        UniSdkUtils.d("调试", "商品id:" + map.get(getChannel()));
        // The product id is the entry for this channel ("dordetor") in the order's pid map. A
        // missing entry passes null.
        msoftstarCoreKit.sdk_buy(map.get(getChannel()));
    }

    @Override
    public void exit() {
        UniSdkUtils.i(TAG, "exit");// 退出遊戲時呼叫softstar SDK
        // Both kit calls are skipped if init never ran, but props are still reset and the base
        // exit still runs.
        if (msoftstarCoreKit != null) {
            msoftstarCoreKit.closeEasyTouchView();
            msoftstarCoreKit.unregisterReceiver();
        }
        resetCommonProp();
        super.exit();
    }

    @Override
    public void openManager() {
    }

    @Override
    public void sdkOnNewIntent(Intent intent) {
        UniSdkUtils.i(TAG, "sdkOnNewIntent");
        UniSdkUtils.d(TAG, "myCtx:" + myCtx);
        UniSdkUtils.d(TAG, "intent:" + intent);
    }

    @Override
    public void sdkOnStart() {
        UniSdkUtils.i(TAG, "sdkOnStart, myCtx:" + myCtx);
    }

    @Override
    public void sdkOnRestart() {
        // do nothing.
    }

    /*
     * 对应Activity的onResume和onPause
     */
    @Override
    public void sdkOnResume() {
        super.sdkOnResume();
        if (pause) {
            Log.e(TAG, "onResume showEasyTouchView");
            msoftstarCoreKit.showEasyTouchView();
            pause = false;

        }
    }
    // No implementation is needed for onPause, because onStop is used to handle pause.

    @Override
    public void sdkOnPause () {
    }

    @Override
    public void sdkOnStop() {
        super.sdkOnStop();
        Log.e(TAG, "onStop");
        if (msoftstarCoreKit != null) {
            Log.e(TAG, "onStop hideEasyTouchView");
            msoftstarCoreKit.hideEasyTouchView();
        }

        pause = true;
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        super.sdkOnActivityResult(requestCode, resultCode, data);
        // EasyTouch is shown again for both OK and cancel.
        if (requestCode == Request_OK && (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)) {
            // 回到遊戲後重新顯示Easytouch
            Log.e(TAG, "onActivityResult showEasyTouchView");
            msoftstarCoreKit.showEasyTouchView();
        }
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc: " + json);
        try {
            // Example: {"methodId":"setServerID","serverID":"12"} calls setServerID("12") and
            // echoes the JSON back with "result":"success". Other method ids are ignored with no
            // callback, and a missing field throws, is printed, and sends no callback.
            JSONObject obj = new JSONObject(json);
            String method = obj.getString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + method);
            if ("setServerID".equals(method)) {
                String serverId = obj.getString("serverID");
                msoftstarCoreKit.setServerID(serverId);
                obj.put("result","success");
                extendFuncCall(obj.toString());
            } else if ("setCharacterName".equals(method)) {
                String characterName = obj.getString("characterName");
                msoftstarCoreKit.setChaname(characterName);
                obj.put("result","success");
                extendFuncCall(obj.toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public String getLoginUid() {
        // Returns an empty string when not logged in, while getLoginSession returns "not_login".
        if (hasLogin()) {
            return getPropStr("UIN");
        }
        return "";
    }

    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        }
        return "not_login";
    }

    @Override
    public String getChannel() {
        // This value is also the key used to pick the product id from the order's pid map in
        // checkOrder.
        return "dordetor";
    }

    @Override
    public String getSDKVersion() {
        // Fixed strings are reported here rather than the version the kit gives through
        // sdk_version.
        return "2.0.27";
    }

    @Override
    public String getUniSDKVersion() {
        return "1.1.20";
    }
}
