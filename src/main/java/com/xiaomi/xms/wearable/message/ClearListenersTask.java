/*
 * Runnable that either clears MessageApi's shared listener map or does nothing, depending on which
 * constructor built it.
 */
package com.xiaomi.xms.wearable.message;

import tasks.TaskOwner;

/**
 * Runnable whose kind selects between calling MessageApi.clearListeners() and doing nothing.
 */
public final class ClearListenersTask implements Runnable {
    // 0 runs MessageApi.clearListeners(); any other value does nothing.
    public final int kind;

    @Override // java.lang.Runnable
    public final void run() {
        // kind is fixed at construction, so every run of an instance takes the same branch.
        switch (this.kind) {
            case 0:
                MessageApi.clearListeners();
                return;
            default:
                return;
        }
    }

    /**
     * Sets kind 1, so run returns at once. The TaskOwner is not kept.
     */
    public ClearListenersTask(TaskOwner taskOwner) {
        this.kind = 1;
    }

    public ClearListenersTask() {
        this.kind = 0;
    }

    private final void doNothing() {
    }
}
