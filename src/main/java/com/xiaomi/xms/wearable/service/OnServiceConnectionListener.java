/*
 * Callback pair for when the service connection starts and when it is lost.
 */
package com.xiaomi.xms.wearable.service;

/**
 * Hears when the wearable service connection is made and when it is lost. Calls arrive on the main
 * thread.
 */
public interface OnServiceConnectionListener {
    void onServiceConnected();

    void onServiceDisconnected();
}
