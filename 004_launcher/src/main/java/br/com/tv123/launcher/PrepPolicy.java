/*
 * Wraps the preparation policy JSON and answers questions about device profiles and packages. The
 * constructor accepts only schema 1 with the expected source version, and it loads the protected
 * package set. identify picks the device's profile. The static helpers classify a profile by its
 * Id and return false for null, because id maps null to an empty string.
 */
package br.com.tv123.launcher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrepPolicy{public static boolean screenConfigurationMode(String value){return "Launcher".equals(value)||"TV123".equals(value);}
 public final JSONObject source;public final HashSet<String> protectedPackages=new HashSet<>();
 public PrepPolicy(String value)throws Exception{source=new JSONObject(value);if(source.getInt("schema")!=1||!source.getString("sourceVersion").equals("5.5.2"))throw new Exception("Base de preparação incompatível.");JSONArray names=source.getJSONArray("protected");for(int index=0;index<names.length();index++)protectedPackages.add(names.getString(index));}
 /**
  * Hardware, Device, SDK and fingerprint must all match exactly. No match returns null, and a
  * second match throws instead of picking one.
  */
 public JSONObject identify(String hardware,String board,int sdk,String fingerprint)throws Exception{JSONArray profiles=source.getJSONArray("profiles");JSONObject match=null;for(int index=0;index<profiles.length();index++){JSONObject candidate=profiles.getJSONObject(index);if(candidate.getString("Hardware").equals(hardware)&&candidate.getString("Device").equals(board)&&candidate.getInt("SDK")==sdk&&candidate.getString("Fingerprint").equals(fingerprint)){if(match!=null)throw new Exception("Firmware ambíguo.");match=candidate;}}return match;}
 public static boolean has(JSONArray values,String packageName){if(values!=null)for(int index=0;index<values.length();index++)if(packageName.equals(values.optString(index)))return true;return false;}
 public static String id(JSONObject profile){return profile==null?"":profile.optString("Id");}
 public static boolean fa(JSONObject profile){return id(profile).equals("FA_DOLPHIN")||id(profile).equals("FA_DOLPHIN_SET2025");}
 public static boolean scoped(JSONObject profile){return id(profile).equals("RK3229_MXQ_20180806")||id(profile).equals("RK322X_MRQ_03171015");}
 public static boolean dolphin(JSONObject profile){return id(profile).equals("DOLPHIN_DEZ2025");}
 /**
  * Throws for names like app or 1a.b, while com.example.app passes.
  */
 public static String packageName(String value)throws Exception{if(!value.matches("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z0-9_]+)+"))throw new Exception("Pacote inválido.");return value;}
 public boolean permitted(JSONObject profile,String packageName,boolean removable,boolean vendorForbidden,boolean unreadable,int version,int previous,boolean unique)throws Exception{return permitted(profile,packageName,removable,vendorForbidden,unreadable,version,previous,unique,false);}
	/**
	 * Checks run in order. An invalid name throws; then a null profile, a protected package, the
	 * vendor or read flags, a version outside 10000 to 99999, previous other than 1, or unique
	 * each reject. The package must also be in the OEM or Consumer list unless automaticInventory
	 * is set, and that mode still rejects unlisted names in several platform namespaces. Finally,
	 * a Consumer-only removable package passes only on fa profiles.
	 */
	public boolean permitted(JSONObject profile,String packageName,boolean removable,boolean vendorForbidden,boolean unreadable,int version,int previous,boolean unique,boolean automaticInventory)throws Exception{packageName(packageName);if(profile==null||protectedPackages.contains(packageName)||vendorForbidden||unreadable||version<10000||version>=100000||previous!=1||unique)return false;boolean oem=has(profile.optJSONArray("OEM"),packageName);boolean consumer=has(profile.optJSONArray("Consumer"),packageName);if(!oem&&!consumer&&!automaticInventory)return false;if(automaticInventory&&!oem&&packageName.matches("(?:com\\.(?:android|google|softwinner|rockchip|droidlogic|tvbox)\\..*|eu\\.chainfire\\..*|com\\.topjohnwu\\..*)"))return false;return fa(profile)||oem||!removable;}
 /**
  * Keeps catalog order and skips disabled entries and the launcher itself. A null profile yields
  * only fixed packages. A real profile needs the entry in its Apps list, plus either
  * updatedByLauncher or the one always-offered package.
  */
 public List<Catalog.Entry> apps(JSONObject profile,Catalog catalog,boolean updatedByLauncher){ArrayList<Catalog.Entry> result=new ArrayList<>();for(Catalog.Entry entry:catalog.apps){if(!entry.enabled||entry.packageName.equals("br.com.tv123.launcher"))continue;if(profile==null){if(entry.packageName.equals("com.uplay.android.one")||(updatedByLauncher&&Arrays.asList("com.aurapro.tv","com.xtreme.ibotvzera","com.nathnetwork.fastplay","com.bin.fandez","cm.aptoidetv.pt").contains(entry.packageName)))result.add(entry);continue;}if(has(profile.optJSONArray("Apps"),entry.packageName)&&(updatedByLauncher||entry.packageName.equals("com.uplay.android.one"))&&!(id(profile).equals("RK3229_20210316")&&entry.packageName.equals("com.nathnetwork.fastplay")))result.add(entry);}return result;}
}
