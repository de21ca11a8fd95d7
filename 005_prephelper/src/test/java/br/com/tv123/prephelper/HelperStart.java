package br.com.tv123.prephelper;

import br.com.tv123.device.DeviceShadow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start of a root helper on the box stand-in: the helper, its arguments and the box's identity
 * come from the command's settings (see the README); it prints the helper's output and exit status.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {DeviceShadow.class, DeviceShadow.Alarm.class})
public class HelperStart {
    @Test
    public void start() {
        Box.identity(System.getProperty("hardware", ""), System.getProperty("device", ""),
                Integer.parseInt(System.getProperty("sdk", "24")), System.getProperty("fingerprint", ""),
                Integer.parseInt(System.getProperty("uid", "0")));
        String args = System.getProperty("args", "").trim();
        Box.Run run = Box.run(System.getProperty("helper", "ScopedDolphin"), args.isEmpty() ? new String[0] : args.split("\\s+"));
        System.out.print(run.output());
        if (run.error() != null) run.error().printStackTrace(System.out);
        System.out.println("exit status " + run.status());
    }
}
