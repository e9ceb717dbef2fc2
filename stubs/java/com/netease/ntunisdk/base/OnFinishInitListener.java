// Stand-in for the UniSDK framework's OnFinishInitListener: the game's callback for the end of a channel plug-in's init.
package com.netease.ntunisdk.base;

public interface OnFinishInitListener {
    void finishInit(int code);
}
