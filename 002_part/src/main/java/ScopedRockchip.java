/*
 * Runs as a root command-line process that checks, disables or verifies the vendor components
 * listed by RockchipRules, or sets the time zone and clock. run identifies the firmware, requires
 * uid 0 and builds a system Context, then confirms each vendor APK hash and component before
 * changing anything. apply also requires this tool's own package to be the resolved HOME, disables
 * every target, then stops those that are services. Results are printed as tagged lines, and the
 * exit code is 0 or 1.
 */
import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.ComponentInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class ScopedRockchip{
  static final String OWN="com.scmcontrol.premiumnptvlauncher2";
  /**
   * SystemProperties is hidden API, so get is reached by reflection, and the null receiver works
   * because get is static.
   */
  static String prop(String n)throws Exception{return(String)Class.forName("android.os.SystemProperties").getMethod("get",String.class).invoke(null,n);}
  static String sha(String p)throws Exception{MessageDigest m=MessageDigest.getInstance("SHA-256");
    // Reads the file in 64 KiB chunks, so a large APK is hashed without loading it whole.
    try(FileInputStream in=new FileInputStream(p)){byte[]b=new byte[65536];int n;while((n=in.read(b))!=-1)m.update(b,0,n);}
    // Masking with 255 stops negative bytes from sign-extending, so each byte becomes exactly two
    // lowercase hex digits, and -1 gives ff.
    StringBuilder s=new StringBuilder();for(byte x:m.digest())s.append(String.format(Locale.ROOT,"%02x",x&255));return s.toString();}
  /**
   * A null array means the package declares no components of that kind, which counts as not found.
   */
  static boolean has(ComponentInfo[] infos,String c){if(infos!=null)for(ComponentInfo i:infos)if(i.name.equals(c))return true;return false;}
  static void stopService(final ComponentName c)throws Exception{
    Process p=new ProcessBuilder("/system/bin/am","stopservice","--user","0","-n",c.flattenToString()).redirectErrorStream(true).start();
    // Collect at most 64 KiB of command output
    final ByteArrayOutputStream o=new ByteArrayOutputStream();Thread r=new Thread(new Runnable(){public void run(){try{byte[]b=new byte[1024];int n;while((n=p.getInputStream().read(b))!=-1&&o.size()+n<=65536)o.write(b,0,n);}catch(Exception ignored){}}});
    // exitValue throws while the process is still running, so it is polled every 100 ms; after 30
    // s the process is destroyed and the stop fails.
    r.start();long d=SystemClock.elapsedRealtime()+30000L;while(true){try{p.exitValue();break;}catch(IllegalThreadStateException e){if(SystemClock.elapsedRealtime()>d){p.destroy();throw new IllegalStateException("Service stop timed out: "+c);}Thread.sleep(100);}}
    // am can exit 0 while printing an error, so the output text is also scanned; join gives the
    // reader up to 2 s to drain what remains.
    r.join(2000);String s=o.toString("UTF-8");if(p.exitValue()!=0||s.contains("Error:")||s.contains("Exception"))throw new IllegalStateException("Service stop refused: "+s);
    System.out.println("RK_SERVICE_STOP "+c.flattenToString()+" "+s.trim());}
  public static void main(String[]args){try{run(args);System.exit(0);}catch(Throwable t){t.printStackTrace();System.exit(1);}}
  static void run(String[]args)throws Exception{
    // The optional second argument is read only by timezone.
    if(args.length<1||!Arrays.asList("check","apply","verify","timezone").contains(args[0]))throw new IllegalArgumentException("check/apply/verify/timezone [epoch-ms]");
    String firmware=RockchipRules.identify(prop("ro.hardware"),prop("ro.product.device"),Build.VERSION.SDK_INT,prop("ro.build.fingerprint"));if(firmware.isEmpty()||android.os.Process.myUid()!=0)throw new SecurityException("Exact firmware and root required");
    // This process is not an app, so it prepares a main looper and uses ActivityThread.systemMain
    // to obtain a Context.
    if(Looper.myLooper()==null)Looper.prepareMainLooper();Class<?>t=Class.forName("android.app.ActivityThread");Object th=t.getMethod("systemMain").invoke(null);
    Context c=(Context)t.getMethod("getSystemContext").invoke(th);PackageManager pm=c.getPackageManager();
    if(args[0].equals("timezone")){
      AlarmManager alarm=(AlarmManager)c.getSystemService(Context.ALARM_SERVICE);long target=0;
      // A clock value outside the fixed bounds is rejected before anything changes; without the
      // argument only the zone is set.
      if(args.length>1){target=Long.parseLong(args[1]);if(target<1735689600000L||target>4102444800000L)throw new SecurityException("Invalid PC clock");}
      // The 15 s tolerance allows for time passing between setTime and the read-back, so a clock
      // that ends up 20 s from target fails.
      alarm.setTimeZone("Etc/GMT+3");if(target>0){alarm.setTime(target);if(Math.abs(System.currentTimeMillis()-target)>15000L)throw new IllegalStateException("Clock not applied");}
      if(!"Etc/GMT+3".equals(prop("persist.sys.timezone")))throw new IllegalStateException("Timezone not applied");
      System.out.println("RK_TIMEZONE_OK");return;
    }
    // Each package must still be installed with uid 1000, be enabled and match its recorded
    // digest; getApplicationInfo throws if the package is absent.
    for(String[]e:RockchipRules.hashes(firmware)){ApplicationInfo ai=pm.getApplicationInfo(e[0],0);if(ai.uid!=android.os.Process.SYSTEM_UID||!ai.enabled||!sha(ai.sourceDir).equals(e[1]))throw new SecurityException("APK/UID/state changed: "+e[0]);}
    // MATCH_DISABLED_COMPONENTS finds components that an earlier apply already disabled, and old
    // keeps each prior setting so that a failed apply can roll back.
    String[]ts=RockchipRules.targets(firmware);int[]old=new int[ts.length];for(int i=0;i<ts.length;i++){ComponentName n=ComponentName.unflattenFromString(ts[i]);PackageInfo pi=pm.getPackageInfo(n.getPackageName(),PackageManager.MATCH_DISABLED_COMPONENTS|PackageManager.GET_ACTIVITIES|PackageManager.GET_RECEIVERS|PackageManager.GET_SERVICES);if(!has(pi.activities,n.getClassName())&&!has(pi.receivers,n.getClassName())&&!has(pi.services,n.getClassName()))throw new SecurityException("Component missing: "+ts[i]);old[i]=pm.getComponentEnabledSetting(n);System.out.println("BEFORE "+ts[i]+"="+old[i]);}
    if(args[0].equals("apply")){
      // Disabling is refused unless the default HOME already resolves to this tool's own enabled
      // package.
      ResolveInfo h=pm.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),PackageManager.MATCH_DEFAULT_ONLY);if(h==null||!OWN.equals(h.activityInfo.packageName)||!pm.getApplicationInfo(OWN,0).enabled)throw new SecurityException("Own HOME not ready");
      try{for(String s:ts)pm.setComponentEnabledSetting(ComponentName.unflattenFromString(s),PackageManager.COMPONENT_ENABLED_STATE_DISABLED,PackageManager.DONT_KILL_APP);}
      // On failure restore every component to its previous state
      catch(Exception e){for(int i=0;i<ts.length;i++){try{pm.setComponentEnabledSetting(ComponentName.unflattenFromString(ts[i]),old[i],PackageManager.DONT_KILL_APP);}catch(Exception r){e.addSuppressed(r);}}throw e;}
      // Only targets declared as services are stopped, and only after every target has been
      // disabled.
      for(String s:ts){ComponentName n=ComponentName.unflattenFromString(s);PackageInfo pi=pm.getPackageInfo(n.getPackageName(),PackageManager.MATCH_DISABLED_COMPONENTS|PackageManager.GET_SERVICES);if(has(pi.services,n.getClassName()))stopService(n);}
    }
    // check only reports the states, while verify and apply throw if any target is not disabled.
    for(String s:ts){int after=pm.getComponentEnabledSetting(ComponentName.unflattenFromString(s));System.out.println("AFTER "+s+"="+after);if(!args[0].equals("check")&&after!=PackageManager.COMPONENT_ENABLED_STATE_DISABLED)throw new IllegalStateException("Component did not stay disabled: "+s);}
    System.out.println("RK_"+args[0].toUpperCase(Locale.ROOT)+"_OK "+firmware);
  }}
