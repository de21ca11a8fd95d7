/**
 * Maps one exact firmware build to the vendor packages and components that the rest of the tool
 * acts on. identify turns hardware, device, SDK level and fingerprint into one of two firmware
 * keys, or an empty string when anything differs. hashes and targets take that key and return the
 * expected APK digests and the flattened component names, and they throw for any other key.
 */
public final class RockchipRules {
  public static final String MRQ="RK322X_MRQ_03171015", MXQ="RK3229_MXQ_20180806";
  public static final String MRQ_FP="Android/rk322x_box/rk322x_box:16/MRQ_TVBOX/root03171015:userdebug/test-keys";
  public static final String MXQ_FP="Android/rk322x_box/rk322x_box:7.1.2/NHG47K/akrd-508061740:userdebug/test-keys";
  public static String identify(String hw,String dev,int sdk,String fp){
    // All three device checks must pass before any fingerprint is compared, so a matching
    // fingerprint on another board or SDK level still returns the empty string.
    if(!"rk30board".equals(hw)||!"rk322x_box".equals(dev)||sdk!=25)return"";
    if(MXQ_FP.equals(fp))return MXQ;
    if(MRQ_FP.equals(fp))return MRQ;
    return"";
  }
  public static String[][] hashes(String firmware){
    if(MXQ.equals(firmware))return new String[][]{
      {"android.rockchip.update.service","6a5e312bca23f6751eadb5773eecc8933f76296e5120ef1dbd7d7d13aeb99de7"},
      {"com.droidlogic.mboxlauncher","6c3b09c418915d55ae1c8411d10b727a1b365d1f2816b506cefd71f8fec4872a"}};
    if(!MRQ.equals(firmware))throw new SecurityException("Unknown firmware");
    return new String[][]{
      {"com.otaupdate","9c6d7c72bdb54b7201a0f5ffa4eb07a2c568a2ef7935408e38a7145cc6154ad3"},
      {"realplay.com.timeserver","547edfe143302c54bb14bb472add67a878bc0dc70f31abf903182ffb9212c274"}};
  }
  public static String[] targets(String firmware){
    if(MXQ.equals(firmware))return new String[]{"android.rockchip.update.service/.RKUpdateReceiver","android.rockchip.update.service/.RKUpdateService","android.rockchip.update.service/.Setting","com.droidlogic.mboxlauncher/.Launcher"};
    if(!MRQ.equals(firmware))throw new SecurityException("Unknown firmware");
    return new String[]{"com.otaupdate/com.xbs.otaupdate.receiver.BootReceiver","com.otaupdate/com.xbs.otaupdate.ui.UpdateService","com.otaupdate/com.xbs.otaupdate.MainActivity","realplay.com.timeserver/realplay.com.timeserver.install.installApkReceiver","realplay.com.timeserver/realplay.com.timeserver.time.ChangeTimeService"};
  }
}
