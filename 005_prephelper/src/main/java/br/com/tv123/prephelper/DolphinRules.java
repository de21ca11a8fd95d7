/*
 * Static tables and predicates for one exact Allwinner firmware build. matches gates on hardware,
 * device, SDK level and full fingerprint. hashes and targets list the OEM packages with their
 * expected SHA-256 hex digests and the components to act on. oemAllowed and storeAllowed compare a
 * digest computed by the caller against these tables, using exact, case-sensitive string equality.
 */
package br.com.tv123.prephelper;

public final class DolphinRules {
  public static final String ID = "DOLPHIN_DEZ2025";
  public static final String FP = "Allwinner/dolphin_fvd_p1/dolphin-fvd-p1:7.0/NRD91N/20251205154414:eng/test-keys";
  // Additional netservice APK hashes that are also accepted.
  public static final String NETSERVICE_360 = "33feb99dfca28f97aed5ef1cbcb1c9ebfe215fcb8c54c56cd79a7efcfac1e77f";
  public static final String NETSERVICE_360_0034 = "0754d097dc9e3ed0ff63114ab475341242097e26ef6ef81aaae8d0ec093b92b2";
  public static final String STORE_HASH = "b87443d2d5ecbcd208266775f950d67242d279f16a0b4fc19f5ad1284437dadb";

  /**
   * All four conditions must hold. A null argument yields false rather than an exception, because
   * each comparison calls equals on the constant.
   */
  public static boolean matches(String hw, String dev, int sdk, String fp) {
    return "sun8iw7p1".equals(hw) && "dolphin-fvd-p1".equals(dev)
        && sdk == 24 && FP.equals(fp);
  }

  /**
   * A new array is built on each call, so a caller's edits never persist. Each row is a package
   * name followed by its expected digest.
   */
  public static String[][] hashes() {
    return new String[][]{
        {"com.android.netservice",
         "4653a72cd2eeba4b1a94c6c3b9a46019a87f1efbf431859e7237cc97b554de3f"},
        {"com.droidlogic.mboxlauncher",
         "8efeffcec0e6deb64558df4d9aa59c7d62c94734ff83aa8a40ee9ca1b34ec72a"}
    };
  }

  public static String[] targets() {
    return new String[]{
        "com.android.netservice/.StartupBroadcast",
        "com.android.netservice/.SystemService",
        "com.droidlogic.mboxlauncher/com.ik.mboxlauncher.Launcher"
    };
  }

  public static boolean oemAllowed(String pkg, int uid, boolean enabled,
                                   String hash) {
    // Anything not at UID 1000, or disabled, is rejected before any digest is compared.
    if (uid != android.os.Process.SYSTEM_UID || !enabled) return false;
    for (String[] item : hashes()) {
      if (item[0].equals(pkg) && item[1].equals(hash)) return true;
    }
    // For com.android.netservice, two more digests are accepted besides its table entry, so three
    // builds of that package pass. The launcher passes only with its table digest.
    return "com.android.netservice".equals(pkg)
        && (NETSERVICE_360.equals(hash) || NETSERVICE_360_0034.equals(hash));
  }

  public static boolean storeAllowed(int code, String hash) {
    // Both the exact version code and the digest must match.
    return code == 80795200 && STORE_HASH.equals(hash);
  }
}
