package app.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public final class SmsSentReceiver extends BroadcastReceiver {
    public final AtomicInteger resultCode;
    public final CountDownLatch sentLatch;

    public SmsSentReceiver(AtomicInteger atomicInteger, CountDownLatch countDownLatch) {
        this.resultCode = atomicInteger;
        this.sentLatch = countDownLatch;
    }

    /**
     * The code is stored before the countdown, so a thread released by the latch reads this
     * broadcast's code, not the initial value.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        int resultCode = getResultCode();
        this.resultCode.set(resultCode);
        sentLatch.countDown();
    }
}
