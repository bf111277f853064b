package com.xiaomi.xms.wearable.message;

import tasks.TaskOwner;

/**
 * Runnable whose kind selects between calling MessageApi.e() and doing nothing.
 */
public final class b_2 implements Runnable {
    // 0 runs MessageApi.e(); any other value does nothing.
    public final int kind;

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                MessageApi.e();
                return;
            default:
                return;
        }
    }

    /**
     * Sets kind 1, so run returns at once. The TaskOwner is not kept.
     */
    public b_2(TaskOwner taskOwner) {
        this.kind = 1;
    }

    public b_2() {
        this.kind = 0;
    }

    private final void doNothing() {
    }
}
