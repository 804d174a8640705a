/*
 * Gets the sent-status broadcast for one SMS: it stores the result code in the shared holder, then
 * releases the latch, so a waiter that wakes on the latch reads the final code.
 */
package app.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class SmsSentReceiver extends BroadcastReceiver {
    public final AtomicInteger resultCode;
    public final CountDownLatch sentLatch;

    public SmsSentReceiver(AtomicInteger resultCode, CountDownLatch sentLatch) {
        this.resultCode = resultCode;
        this.sentLatch = sentLatch;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        this.resultCode.set(getResultCode());
        sentLatch.countDown();
    }
}
