/*
 * Holds pure rules for automatic updates. Native eligibility needs API 31 or later, a target of at
 * least minimumTarget, and owner or self-updater rights. An update is a candidate only when it is
 * enabled, compatible and not blocked and the available version exceeds the installed one.
 */
package br.com.tv123.launcher;

public final class AutomaticUpdatePolicy {
    private AutomaticUpdatePolicy() {
    }

    /**
     * Maps the device API level to the lowest accepted target; for example, device 34 gives 31,
     * and anything below 33 gives 29.
     */
    public static int minimumTarget(int device) {
        if (device >= 37) return 35;
        if (device >= 36) return 34;
        if (device >= 35) return 33;
        if (device >= 34) return 31;
        if (device >= 33) return 30;
        return 29;
    }

    public static boolean nativeEligible(
            int device, int target, boolean owner, boolean selfUpdater) {
        return device >= 31 && target >= minimumTarget(device) && (owner || selfUpdater);
    }

    public static boolean candidate(
            boolean enabled, boolean compatible, long installed, long available, boolean blocked) {
        // installed must be positive, so an app that is not installed (version 0) is never a
        // candidate.
        return enabled && compatible && !blocked && installed > 0L && available > installed;
    }

    public static boolean blocked(String state) {
        return "started".equals(state) || "uncertain".equals(state)
                || "confirmation".equals(state) || "failed".equals(state);
    }
}
