/*
 * Pure decision rules for how the app may set up its own updates: a managed device always
 * qualifies, otherwise only API 31 or later with both the install and the update permission,
 * further checked by AutomaticUpdatePolicy.nativeEligible.
 */
package br.com.tv123.launcher;

public final class SelfSetupPolicy {
    private SelfSetupPolicy() {}

    public static String mode(int api, boolean managed, boolean installPermission,
                              boolean updatePermission) {
        if (managed) return "managed";
        if (api >= 31 && installPermission && updatePermission) return "android";
        // An empty string means no mode; selfEligible depends on that.
        return "";
    }

    public static boolean selfEligible(int api, int targetSdk, boolean managed,
                                       boolean installPermission, boolean updatePermission) {
        // mode gets managed as false here, so only the permission path is tested.
        return managed || (!mode(api, false, installPermission, updatePermission).isEmpty()
                && AutomaticUpdatePolicy.nativeEligible(api, targetSdk, false, true));
    }

    public static boolean ready(boolean managed, boolean selfCapable,
                                boolean homeSelected) {
        return managed || (selfCapable && homeSelected);
    }

    public static boolean shouldOffer(boolean offered, boolean completed,
                                      boolean inProgress) {
        return !offered || (!completed && inProgress);
    }
}
