// Stand-in for the UniSDK framework's OrderInfo: one order of the game (id, status, product id per channel).
package com.netease.ntunisdk.base;

import java.util.HashMap;
import java.util.Map;

public class OrderInfo {
    private final String orderId;
    private final Map<String, String> sdkPids = new HashMap<String, String>();
    private int orderStatus;

    public OrderInfo(String orderId) {
        this.orderId = orderId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setSdkPid(String channel, String pid) {
        sdkPids.put(channel, pid);
    }

    public Map<String, String> getSdkPids() {
        return sdkPids;
    }

    public void setOrderStatus(int status) {
        orderStatus = status;
    }

    public int getOrderStatus() {
        return orderStatus;
    }
}
