/*
 * Stand-in for the part of the TV box that the root helpers of 005_prephelper reach: a Robolectric
 * shadow of ActivityThread (extending Robolectric's own, so nothing else is lost) whose systemMain
 * and getSystemContext hand the helpers a system Context backed by Robolectric's PackageManager and
 * AlarmManager. As on the box, setting the time zone persists persist.sys.timezone, and setting the
 * time sets the clock. The real systemMain needs the device's native libraries and cannot run here.
 */
package br.com.tv123.device;

import android.app.ActivityThread;
import android.app.AlarmManager;
import android.os.SystemClock;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityThread;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemProperties;

@Implements(value = ActivityThread.class, isInAndroidSdk = false)
public class DeviceShadow extends ShadowActivityThread {
    @Implementation
    protected static ActivityThread systemMain() {
        return (ActivityThread) RuntimeEnvironment.getActivityThread();
    }

    @Implementation
    protected Object getSystemContext() {
        return RuntimeEnvironment.getApplication().getBaseContext();
    }

    /** The box's alarm service: zone and wall clock. */
    @Implements(AlarmManager.class)
    public static class Alarm extends ShadowAlarmManager {
        @Implementation
        @Override
        protected void setTimeZone(String timeZone) {
            super.setTimeZone(timeZone);
            ShadowSystemProperties.override("persist.sys.timezone", timeZone);
        }

        @Implementation
        protected void setTime(long millis) {
            SystemClock.setCurrentTimeMillis(millis);
        }
    }
}
