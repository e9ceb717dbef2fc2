// Stand-in for the UniSDK framework's SdkBase: the host side of a channel plug-in (props, lifecycle, reports to the game).
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class SdkBase {
    protected Context myCtx;
    private final Map<String, String> props = new HashMap<String, String>();
    private final List<String> reports = new ArrayList<String>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    // What the channel implements.
    public abstract void init(OnFinishInitListener listener);
    public abstract void login();
    public abstract void logout();
    public abstract void switchAccount();
    public abstract void checkOrder(OrderInfo order);
    public abstract void openManager();
    public abstract void upLoadUserInfo();
    public abstract void extendFunc(String json);
    public abstract String getLoginUid();
    public abstract String getLoginSession();
    public abstract String getChannel();
    public abstract String getSDKVersion();
    public abstract String getUniSDKVersion();

    // Lifecycle, passed on by the game; nothing to do on the host side.
    public void sdkOnNewIntent(Intent intent) {
    }

    public void sdkOnStart() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnResume() {
    }

    public void sdkOnPause() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void exit() {
    }

    // Props
    public int getPropInt(String key, int def) {
        String v = props.get(key);
        return v == null ? def : Integer.parseInt(v);
    }

    public String getPropStr(String key) {
        return props.get(key);
    }

    public String getPropStr(String key, String def) {
        String v = props.get(key);
        return v == null ? def : v;
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    public void setPropStr(String key, String value) {
        props.put(key, value);
    }

    // Clears the login props; the game's own props (DEBUG_MODE, USERINFO_HOSTID...) stay.
    public void resetCommonProp() {
        props.remove("UIN");
        props.remove("SESSION");
        props.remove("LOGIN_STAT");
    }

    public boolean hasLogin() {
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    // Reports to the game
    public void loginDone(int code) {
        report("loginDone " + code);
    }

    public void logoutDone(int code) {
        report("logoutDone " + code);
    }

    public void checkOrderDone(OrderInfo order) {
        report("checkOrderDone " + order.getOrderId() + " " + order.getOrderStatus());
    }

    public void extendFuncCall(String json) {
        report("extendFuncCall " + json);
    }

    public void saveClientLog(String key, String json) {
        report("saveClientLog " + json);
    }

    // What the game has been told, one line per report, oldest first.
    public List<String> getReports() {
        return reports;
    }

    private void report(String line) {
        reports.add(line);
        System.out.println("[unisdk] " + line);
    }
}
