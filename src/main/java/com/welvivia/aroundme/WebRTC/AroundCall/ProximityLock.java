/*
 * Wraps an optional wake lock that turns the screen off while the proximity sensor is covered. The
 * constructor makes the lock non-reference-counted, so one release undoes repeated acquires, and
 * looks up release(int) by reflection. acquire and release do nothing when the lock is missing or
 * already in the wanted state.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.os.Build;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProximityLock {
    private WakeLock wakeLock;
    private final Method releaseMethod;

    ProximityLock(@NonNull PowerManager powerManager) {
        this.wakeLock = createWakeLock(powerManager);
        if (this.wakeLock != null) {
            this.wakeLock.setReferenceCounted(false);
        }
        this.releaseMethod = findReleaseMethod();

    }

    @Nullable
    private WakeLock createWakeLock(@NonNull PowerManager powerManager) {
        // From API 21, support is checked and null is returned when the level is unsupported.
        // Older versions try anyway and treat any failure as no lock.
        if (Build.VERSION.SDK_INT >= 21) {
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                return powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "myapp:Signal Proximity Lock");
            } else {
                return null;
            }
        } else {
            try {
                return powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "myapp:RedPhone Incall");
            } catch (Throwable t) {
                return null;
            }
        }
    }

    @Nullable
    private static Method findReleaseMethod() {
        try {
            // Used only below API 21; a null result leaves only the plain release.
            return WakeLock.class.getDeclaredMethod("release", int.class);
        } catch (NoSuchMethodException e) {
            return null;
        }
    }

    public void acquire() {
        if (wakeLock != null && !wakeLock.isHeld()) {
            wakeLock.acquire();
        }
    }

    public void release() {
        if (wakeLock != null && wakeLock.isHeld()) {
            if (Build.VERSION.SDK_INT >= 21) {
                // The flag holds the screen off until nothing is near the sensor.
                wakeLock.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
            } else {
                boolean successfulRelease = false;
                if (releaseMethod != null) {
                    try {
                        releaseMethod.invoke(wakeLock, PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY);
                        successfulRelease = true;
                    } catch (IllegalAccessException | InvocationTargetException e) {
                    }
                }
                // Any reflective failure falls back to the plain release, so the lock is still
                // freed.
                if (!successfulRelease) {
                    wakeLock.release();
                }
            }
        }
    }
}
