/*
 * Runs as a standalone main under UID 0 on one exact firmware and acts on a single service
 * component of one system package. It reaches the package manager binder by reflection and checks,
 * in order: firmware, UID 1000 with the system shared user, the non-persistent flag, presence of
 * the exact service, and the full-file SHA-256 of the APK. Only then does it read the component
 * state. In apply or restore mode it writes DISABLED or DEFAULT without killing the app and
 * rereads the state to confirm. Every failed check throws before any write.
 */
package br.com.tv123.prephelper;

import android.content.ComponentName;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

/** Root process that checks, disables or restores one exactly verified system service component. */
public final class ScopedAdbRepair {
    static final String PKG = "com.android.assistant.setting.iknew";
    static final String SERVICE = "com.android.assistant.pro.ui.service.MyService";
    static final String HASH = "54a9649ce848be2b29967179d462f8a6a6f5023498c1a9731101addff4c9aa96";
    static final String FINGERPRINT = "Allwinner/dolphin_fvd_p1/dolphin-fvd-p1:7.0/NRD91N/20250919103750:eng/test-keys";

    public static void main(String[] args) throws Exception {
        // With no argument, or with more than one, the mode falls back to check, so extra
        // arguments never trigger a write.
        String mode = args.length == 1 ? args[0] : "check";
        if (!mode.equals("check") && !mode.equals("apply") && !mode.equals("restore"))
            throw new SecurityException("Invalid mode");
        if (android.os.Process.myUid() != 0 || Build.VERSION.SDK_INT != 24
                || !FINGERPRINT.equals(Build.FINGERPRINT) || !"sun8iw7p1".equals(Build.HARDWARE)
                || !"dolphin-fvd-p1".equals(Build.DEVICE))
            throw new SecurityException("Unsupported firmware/UID");
        // AppGlobals.getPackageManager is invoked statically to obtain the IPackageManager binder,
        // whose methods take an explicit user id as their last argument.
        Object pm = Class.forName("android.app.AppGlobals")
                .getMethod("getPackageManager").invoke(null);
        Class<?> ipmClass = Class.forName("android.content.pm.IPackageManager");
        PackageInfo info = (PackageInfo) ipmClass.getMethod("getPackageInfo", String.class, int.class, int.class)
                .invoke(pm, PKG, PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_SERVICES, 0);
        if (info == null || info.applicationInfo == null
                || info.applicationInfo.uid != android.os.Process.SYSTEM_UID
                || !"android.uid.system".equals(info.sharedUserId))
            throw new SecurityException("Unexpected package/UID");
        // Persistent packages are refused, so the component is never toggled inside an app the
        // system keeps running permanently.
        if ((info.applicationInfo.flags & android.content.pm.ApplicationInfo.FLAG_PERSISTENT) != 0)
            throw new SecurityException("Persistent package");
        boolean serviceFound = false;
        // Both the class name and the owning package must match. A null services array leaves
        // serviceFound false, so the method throws.
        if (info.services != null) for (ServiceInfo service : info.services)
            if (SERVICE.equals(service.name) && PKG.equals(service.packageName)) serviceFound = true;
        if (!serviceFound) throw new SecurityException("Exact service missing");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // The whole APK is hashed in 64 KiB chunks, so memory use does not grow with file size.
        try (FileInputStream in = new FileInputStream(info.applicationInfo.sourceDir)) {
            byte[] buffer = new byte[65_536]; int count;
            while ((count = in.read(buffer)) != -1) digest.update(buffer, 0, count);
        }
        StringBuilder actual = new StringBuilder();
        // Masking with 0xff keeps each byte to two hex digits. For example, byte -1 becomes ff,
        // which is the lowercase form HASH uses.
        for (byte value : digest.digest()) actual.append(String.format("%02x", value & 0xff));
        if (!HASH.equals(actual.toString())) throw new SecurityException("Unrecognized APK hash");
        ComponentName component = new ComponentName(PKG, SERVICE);
        Method get = ipmClass.getMethod("getComponentEnabledSetting", ComponentName.class, int.class);
        Method set = ipmClass.getMethod("setComponentEnabledSetting",
                ComponentName.class, int.class, int.class, int.class);
        // The prior state is only printed. Restore writes DEFAULT, not this recorded value.
        int before = ((Integer) get.invoke(pm, component, 0));
        System.out.println("VERIFIED firmware, APK hash, UID1000 and service; previous=" + before);
        if (!mode.equals("check")) {
            int state = mode.equals("apply") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            // DONT_KILL_APP leaves the package's running process alone. The final 0 is the user
            // id.
            set.invoke(pm, component, state, PackageManager.DONT_KILL_APP, 0);
            int after = ((Integer) get.invoke(pm, component, 0));
            // Rereading catches a write that did not take effect. For example, apply expects
            // DISABLED (2) back, and restore expects DEFAULT (0).
            if (after != state) throw new IllegalStateException("Component state mismatch");
            System.out.println("COMPONENT_STATE=" + state + "; DONT_KILL_APP; package and shared permissions preserved");
        }
    }
}
