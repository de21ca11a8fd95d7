/*
 * Running as root on one exact firmware, the tool checks that a system-UID package, its named
 * service and its APK digest all match fixed values. It then reads, and optionally changes, only
 * that service's enabled state through the hidden package manager interface. The checks run in
 * order, and any mismatch throws before anything is changed. Mode check only reports the state,
 * apply disables the component, and restore returns it to the default, each followed by a
 * read-back.
 */
import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.security.MessageDigest;

public final class ScopedAdbRepair {
    static final String PKG = "com.android.assistant.setting.iknew";
    static final String SERVICE = "com.android.assistant.pro.ui.service.MyService";
    static final String HASH = "54a9649ce848be2b29967179d462f8a6a6f5023498c1a9731101addff4c9aa96";
    static final String FINGERPRINT = "Allwinner/dolphin_fvd_p1/dolphin-fvd-p1:7.0/NRD91N/20250919103750:eng/test-keys";

    public static void main(String[] args) throws Exception {
        // With no arguments, or with more than one, the mode falls back to check instead of
        // failing.
        String mode = args.length == 1 ? args[0] : "check";
        if (!(mode.equals("check") || mode.equals("apply") || mode.equals("restore"))) throw new SecurityException("Invalid mode");
        if (android.os.Process.myUid() != 0 || Build.VERSION.SDK_INT != 24
            || !FINGERPRINT.equals(Build.FINGERPRINT) || !"sun8iw7p1".equals(Build.HARDWARE)
            || !"dolphin-fvd-p1".equals(Build.DEVICE)) throw new SecurityException("Unsupported firmware/UID");
        // AppGlobals and IPackageManager are reached by reflection, and the trailing int argument
        // of each call is the user id, so user 0 is used throughout.
        Object pm = Class.forName("android.app.AppGlobals").getMethod("getPackageManager").invoke(null);
        Class<?> ipm = Class.forName("android.content.pm.IPackageManager");
        // Disabled components are included in the query so that a service already disabled by
        // apply is still listed, which lets restore pass the service check.
        PackageInfo pi = (PackageInfo) ipm.getMethod("getPackageInfo", String.class, int.class, int.class)
            .invoke(pm, PKG, PackageManager.MATCH_DISABLED_COMPONENTS | PackageManager.GET_SERVICES, 0);
        if (pi == null || pi.applicationInfo == null || pi.applicationInfo.uid != android.os.Process.SYSTEM_UID || !"android.uid.system".equals(pi.sharedUserId))
            throw new SecurityException("Unexpected package/UID");
        if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_PERSISTENT) != 0) throw new SecurityException("Persistent package");
        boolean serviceFound = false;
        if (pi.services != null) for (ServiceInfo s : pi.services)
            if (SERVICE.equals(s.name) && PKG.equals(s.packageName)) serviceFound = true;
        if (!serviceFound) throw new SecurityException("Exact service missing");
        // Only proceed when the installed APK matches the known build exactly
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (FileInputStream in = new FileInputStream(pi.applicationInfo.sourceDir)) {
            // Only r bytes of each 64 KiB read are hashed, so a short final read adds no stale
            // buffer bytes.
            byte[] b = new byte[65536]; int r; while ((r = in.read(b)) != -1) md.update(b, 0, r);
        }
        StringBuilder sb = new StringBuilder();
        // Masking with 255 maps a signed byte to 0..255, so byte -1 prints as ff, giving lowercase
        // hex comparable to HASH.
        for (byte x : md.digest()) sb.append(String.format("%02x", x & 255));
        if (!HASH.equals(sb.toString())) throw new SecurityException("Unrecognized APK hash");
        ComponentName c = new ComponentName(PKG, SERVICE);
        Method get = ipm.getMethod("getComponentEnabledSetting", ComponentName.class, int.class);
        Method set = ipm.getMethod("setComponentEnabledSetting", ComponentName.class, int.class, int.class, int.class);
        // The previous state is only printed and never decides the new one.
        int before = (Integer) get.invoke(pm, c, 0);
        System.out.println("VERIFIED firmware, APK hash, UID1000 and service; previous=" + before);
        if (!mode.equals("check")) {
            int state = mode.equals("apply") ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                                             : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
            // DONT_KILL_APP asks the system to leave the package's process running while the state
            // changes.
            set.invoke(pm, c, state, PackageManager.DONT_KILL_APP, 0);
            // Reading the state back makes a set call that took no effect fail instead of
            // reporting success.
            if (((Integer) get.invoke(pm, c, 0)) != state) throw new IllegalStateException("Component state mismatch");
            System.out.println("COMPONENT_STATE=" + state + "; DONT_KILL_APP; package and shared permissions preserved");
        }
    }
}
