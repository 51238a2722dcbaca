/*
 * Creates and owns the call-time locks: a screen-waking full wake lock, a partial CPU lock, a
 * proximity lock and a high-performance Wi-Fi lock. Each is set non-reference-counted, so one
 * release undoes any number of acquires. acquire and releaseLock choose locks by LockMode, while
 * release drops all four.
 */
package com.welvivia.aroundme.WebRTC.AroundCall;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;

import androidx.annotation.NonNull;

public class ScreenLockController {

    private WifiManager.WifiLock wifiLock;
    private WakeLock fullWakeLock;
    private WakeLock cpuWakeLock;
    private ProximityLock proximityLock;

    /**
     * SCREEN_ON acquires and releases nothing. ALL_LOCKS releases nothing in releaseLock, so use
     * release() to drop everything.
     */
    public enum LockMode {ALL_LOCKS, SCREEN_ON, FULL_LOCK, PROXIMITY_LOCK, CPU_STAY, WIFI_STAY_LOCK}

    public ScreenLockController(@NonNull Context context) {

        PowerManager powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));

        // These flags make acquiring turn the screen on and keep it lit briefly after release.
        this.fullWakeLock
                = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "myapp:MyLock");

        this.cpuWakeLock =
                powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "myapp:RedPhonePartial");
        this.proximityLock = new ProximityLock(powerManager);
        this.wifiLock    =
                ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "RedPhone Wifi");
        this.fullWakeLock.setReferenceCounted(false);
        this.cpuWakeLock.setReferenceCounted(false);
        this.wifiLock.setReferenceCounted(false);
    }

    void acquire(LockMode lockMode){

        switch (lockMode){
            case ALL_LOCKS:
                // The full wake lock is timed, so it lets go on its own after 10000 ms.
                fullWakeLock.acquire(10000);
                cpuWakeLock.acquire();
                proximityLock.acquire();
                wifiLock.acquire();
                // falls through: the full wake lock is acquired once more
            case FULL_LOCK:
                fullWakeLock.acquire(10000);
                break;
            case PROXIMITY_LOCK:
                proximityLock.acquire();
                break;
            case CPU_STAY:
                cpuWakeLock.acquire();
                break;
            case WIFI_STAY_LOCK:
                wifiLock.acquire();
                break;
            case SCREEN_ON:
            default:
                break;
        }
    }

    void release(){
        // Drops every lock regardless of how it was acquired; ProximityLock checks its held state
        // itself.
        cpuWakeLock.release();
        fullWakeLock.release();
        proximityLock.release();
        wifiLock.release();

    }

    void releaseLock(LockMode lockMode){
        switch (lockMode){
            case PROXIMITY_LOCK:
                proximityLock.release();
                break;
            case CPU_STAY:
                cpuWakeLock.release();
                break;
            case WIFI_STAY_LOCK:
                wifiLock.release();
                break;
            case FULL_LOCK:
                fullWakeLock.release();
                break;
            case ALL_LOCKS:
            case SCREEN_ON:
            default:
                break;
        }
    }
}
