/*
 * Pure decision rules for how the app may set up its own updates: a managed device always
 * qualifies, otherwise only API 31 or later with privileged and verified service access, further
 * checked by AutomaticUpdatePolicy.nativeEligible.
 */
package br.com.tv123.launcher;

public final class SelfSetupPolicy {
    private SelfSetupPolicy() {}

    public static String mode(int api, boolean managed, boolean privileged,
                              boolean serviceVerified) {
        if (managed) return "managed";
        if (api >= 31 && privileged && serviceVerified) return "android";
        // An empty string means no mode; selfEligible depends on that.
        return "";
    }

    public static boolean selfEligible(int api, int version, boolean managed,
                                       boolean privileged, boolean serviceVerified) {
        // mode gets managed as false here, so only the privileged path is tested.
        return managed || (!mode(api, false, privileged, serviceVerified).isEmpty()
                && AutomaticUpdatePolicy.nativeEligible(api, version, false, true));
    }

    public static boolean ready(boolean managed, boolean managerInstalled,
                                boolean managerEligible) {
        return managed || (managerInstalled && managerEligible);
    }

    public static boolean shouldOffer(boolean managed, boolean managerInstalled,
                                      boolean managerEligible) {
        return !managed || (!managerInstalled && managerEligible);
    }
}
