/*
 * Recognizes two rk322x firmware builds and supplies per-build package digests and component
 * lists. identify returns a firmware ID constant or an empty string. hashes and targets expect
 * that ID back: MXQ or MRQ selects a table, and anything else, including the empty string from a
 * failed identify, throws SecurityException. Callers therefore need to check identify's result
 * before asking for tables.
 */
package br.com.tv123.prephelper;

public final class RockchipRules {
    public static final String MXQ = "RK3229_MXQ_20180806";
    public static final String MXQ_FP = "Android/rk322x_box/rk322x_box:7.1.2/NHG47K/akrd-508061740:userdebug/test-keys";
    public static final String MRQ = "RK322X_MRQ_03171015";
    public static final String MRQ_FP = "Android/rk322x_box/rk322x_box:16/MRQ_TVBOX/root03171015:userdebug/test-keys";

    /**
     * The hardware, product and SDK 25 check runs first, so a matching fingerprint on other
     * hardware still yields an empty string. A null fingerprint matches neither constant and also
     * gives an empty string.
     */
    public static String identify(String hardware, String product, int sdk, String fp) {
        if (!"rk30board".equals(hardware) || !"rk322x_box".equals(product)
                || sdk != 25) {
            return "";
        }
        if (MXQ_FP.equals(fp)) {
            return MXQ;
        }
        if (MRQ_FP.equals(fp)) {
            return MRQ;
        }
        return "";
    }

    /**
     * A fresh array is built on each call. Rows pair a package name with its expected SHA-256 hex
     * digest.
     */
    public static String[][] hashes(String firmware) {
        if (MXQ.equals(firmware)) {
            return new String[][]{
                    {"android.rockchip.update.service",
                            "6a5e312bca23f6751eadb5773eecc8933f76296e5120ef1dbd7d7d13aeb99de7"},
                    {"com.droidlogic.mboxlauncher",
                            "6c3b09c418915d55ae1c8411d10b727a1b365d1f2816b506cefd71f8fec4872a"}
            };
        }
        // This runs after the MXQ test, so only the exact MRQ ID reaches the second table. A null
        // firmware also throws here.
        if (!MRQ.equals(firmware)) {
            throw new SecurityException("Unknown firmware");
        }
        return new String[][]{
                {"com.otaupdate",
                        "9c6d7c72bdb54b7201a0f5ffa4eb07a2c568a2ef7935408e38a7145cc6154ad3"},
                {"realplay.com.timeserver",
                        "547edfe143302c54bb14bb472add67a878bc0dc70f31abf903182ffb9212c274"}
        };
    }

    /**
     * Entries are flattened ComponentName strings, where a leading dot is relative to the package.
     * For example, "/.Setting" under android.rockchip.update.service names
     * android.rockchip.update.service.Setting.
     */
    public static String[] targets(String firmware) {
        if (MXQ.equals(firmware)) {
            return new String[]{
                    "android.rockchip.update.service/.RKUpdateReceiver",
                    "android.rockchip.update.service/.RKUpdateService",
                    "android.rockchip.update.service/.Setting",
                    "com.droidlogic.mboxlauncher/.Launcher"
            };
        }
        // Same rule as in hashes: an unknown or empty ID throws instead of returning an empty
        // list, so a caller never silently acts on nothing.
        if (!MRQ.equals(firmware)) {
            throw new SecurityException("Unknown firmware");
        }
        return new String[]{
                "com.otaupdate/com.xbs.otaupdate.receiver.BootReceiver",
                "com.otaupdate/com.xbs.otaupdate.ui.UpdateService",
                "com.otaupdate/com.xbs.otaupdate.MainActivity",
                "realplay.com.timeserver/realplay.com.timeserver.install.installApkReceiver",
                "realplay.com.timeserver/realplay.com.timeserver.time.ChangeTimeService"
        };
    }
}
