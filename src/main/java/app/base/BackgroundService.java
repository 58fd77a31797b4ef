/*
 * Base service that holds a partial wake lock while it is alive. onCreate builds and acquires the
 * lock with a timeout that depends on the hour of day, and onDestroy releases and drops it. Both
 * steps lock on the instance and test the field, so the lock is built once and cleared once.
 */
package app.base;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.Calendar;

/** 基础 Service：创建时按时段获取带超时的 WakeLock，销毁时释放。 */
public class BackgroundService extends Service {
    /**
     * Null until onCreate and again after onDestroy; it is public, so other code may read it.
     */
    public PowerManager.WakeLock wakeLock;

    public BackgroundService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        synchronized (this) {
            if (this.wakeLock == null) {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                this.wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK,
                        BackgroundService.class.getName());
                // With reference counting on, each acquire needs its own release before the lock
                // is actually let go.
                this.wakeLock.setReferenceCounted(true);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                int hourOfDay = cal.get(Calendar.HOUR_OF_DAY);
                // Hours 23 through 6 inclusive get a 5000 ms hold, e.g. hour 3; every other hour
                // gets 5 × 60 × 1000 = 300000 ms, e.g. hour 12.
                if (hourOfDay >= 23 || hourOfDay <= 6) {
                    this.wakeLock.acquire(5000L);
                } else {
                    this.wakeLock.acquire(5L * 60 * 1000L);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        synchronized (this) {
            if (this.wakeLock != null) {
                // A timed acquire may already have run out, and Android throws when a
                // reference-counted lock that is no longer held is released.
                if (this.wakeLock.isHeld()) {
                    this.wakeLock.release();
                }
                this.wakeLock = null;
            }
        }
    }
}
