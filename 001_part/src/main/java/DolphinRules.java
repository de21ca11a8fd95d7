/**
 * Holds the fixed identity of one firmware build and the predicates that decide whether the
 * device, the OEM packages and the store package match it. matches compares device properties with
 * fixed values. oemAllowed and storeAllowed compare a package's state and the SHA-256 hex digest
 * of its APK with expected digests. hashes and targets build new arrays on every call, so a caller
 * that changes a returned array does not affect later calls.
 */
public final class DolphinRules {
    public static final String ID = "DOLPHIN_DEZ2025";
    public static final String NETSERVICE_360 =
            "33feb99dfca28f97aed5ef1cbcb1c9ebfe215fcb8c54c56cd79a7efcfac1e77f";
    public static final String NETSERVICE_360_0034 =
            "0754d097dc9e3ed0ff63114ab475341242097e26ef6ef81aaae8d0ec093b92b2";
    public static final String STORE_HASH =
            "b87443d2d5ecbcd208266775f950d67242d279f16a0b4fc19f5ad1284437dadb";
    public static final String FP =
            "Allwinner/dolphin_fvd_p1/dolphin-fvd-p1:7.0/NRD91N/20251205154414:eng/test-keys";

    /**
     * All four conditions must hold; a null hardware, device or fingerprint just fails, because
     * equals is called on the literal or constant.
     */
    public static boolean matches(String hardware, String device, int sdk, String fingerprint) {
        return "sun8iw7p1".equals(hardware)
                && "dolphin-fvd-p1".equals(device)
                && sdk == 24
                && FP.equals(fingerprint);
    }

    /**
     * Each row is {package name, expected SHA-256 hex of its APK}; the caller checks every row
     * before it changes any component.
     */
    public static String[][] hashes() {
        return new String[][]{
                {"com.android.netservice",
                 "4653a72cd2eeba4b1a94c6c3b9a46019a87f1efbf431859e7237cc97b554de3f"},
                {"com.droidlogic.mboxlauncher",
                 "8efeffcec0e6deb64558df4d9aa59c7d62c94734ff83aa8a40ee9ca1b34ec72a"}
        };
    }

    /**
     * Flattened "package/class" component names; a leading dot makes the class name relative to
     * the package.
     */
    public static String[] targets() {
        return new String[]{
                "com.android.netservice/.StartupBroadcast",
                "com.android.netservice/.SystemService",
                "com.droidlogic.mboxlauncher/com.ik.mboxlauncher.Launcher"
        };
    }

    /**
     * Anything not owned by the system UID, or disabled, fails first. The package then passes if
     * its digest matches its own hashes() row. com.android.netservice also accepts NETSERVICE_360
     * or NETSERVICE_360_0034, so either of those digests passes even though it differs from the
     * row.
     */
    public static boolean oemAllowed(String packageName, int uid, boolean enabled, String hash) {
        if (uid != android.os.Process.SYSTEM_UID || !enabled) return false;
        for (String[] entry : hashes()) {
            if (entry[0].equals(packageName) && entry[1].equals(hash)) return true;
        }
        return "com.android.netservice".equals(packageName)
                && (NETSERVICE_360.equals(hash) || NETSERVICE_360_0034.equals(hash));
    }

    /**
     * The exact version code and the digest must both match; an APK with the same code but
     * different bytes is rejected.
     */
    public static boolean storeAllowed(int versionCode, String hash) {
        return versionCode == 80795200 && STORE_HASH.equals(hash);
    }
}
