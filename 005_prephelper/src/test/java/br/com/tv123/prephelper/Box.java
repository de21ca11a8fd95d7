package br.com.tv123.prephelper;

import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

/** The host's part for the root helpers: the box's identity, then the helper as app_process runs it. */
final class Box {
    private Box() {}

    /** What a helper printed and the exit status its main would give. */
    record Run(String output, int status, Throwable error) {}

    static void identity(String hardware, String device, int sdk, String fingerprint, int uid) {
        ShadowSystemProperties.override("ro.hardware", hardware);
        ShadowSystemProperties.override("ro.product.device", device);
        ShadowSystemProperties.override("ro.build.fingerprint", fingerprint);
        ShadowBuild.setHardware(hardware);
        ShadowBuild.setDevice(device);
        ShadowBuild.setFingerprint(fingerprint);
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        ShadowProcess.setUid(uid);
    }

    /** Runs main's work without its System.exit: 0 when it returns, 1 on any Throwable. */
    static Run run(String helper, String... args) {
        PrintStream console = System.out;
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        System.setOut(new PrintStream(output, true));
        Throwable error = null;
        try {
            switch (helper) {
                case "ScopedDolphin" -> ScopedDolphin.run(args);
                case "ScopedRockchip" -> ScopedRockchip.run(args);
                case "ScopedAdbRepair" -> ScopedAdbRepair.main(args);
                default -> throw new IllegalArgumentException("Auxiliar desconhecido: " + helper);
            }
        } catch (Throwable failure) {
            error = failure;
        } finally {
            System.setOut(console);
        }
        return new Run(output.toString(), error == null ? 0 : 1, error);
    }
}
