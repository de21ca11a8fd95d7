/*
 * Re-checks a finished preparation session against the live device and stores the outcome back in
 * the same session file. verify reads prep-session.json and stops quietly unless the session is
 * marked finished for the current build fingerprint. It then tests each completed step against the
 * package manager and rewrites the file atomically with a lastValidation object. Any parse or
 * lookup error outside the per-step catches ends the call and leaves the file untouched.
 */
package br.com.tv123.launcher;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PrepAudit{
 public static void verify(Context context){			JSONObject					value;
	File										file;
	String										text;
	try{
		file=new File(context.getFilesDir(),"prep-session.json");
		if(!file.isFile())return;
		try(InputStream input=new FileInputStream(file)){text=Transfer.readText(input);}
		value=new JSONObject(text);
		if(!value.optBoolean("finished")||!value.optString("fingerprint").equals(Build.FINGERPRINT))return;
		JSONObject audit=new JSONObject().put("checkedAt",System.currentTimeMillis());
		int boot=Settings.Global.getInt(context.getContentResolver(),"boot_count",-1);
		// afterReboot is true only when the global boot counter is readable and differs from the
		// stored one. A stored 12 with a current 13 gives true. A missing bootCount defaults to
		// the current value and gives false, and so does a counter of -1.
		audit.put("afterReboot",boot>=0&&value.optInt("bootCount",boot)!=boot);
		JSONArray checks=new JSONArray();boolean passed=true;
		JSONArray steps=value.getJSONArray("steps");PackageManager packages=context.getPackageManager();
		for(int index=0;index<steps.length();index++){
		 JSONObject step=steps.getJSONObject(index);if(!step.optString("status").equals("done"))continue;
		 String kind=step.optString("kind");boolean ok;
		 if(kind.equals("app")){
			// An app step passes only if the installed version is at least the recorded one. A
			// missing package or field lands in the catch and leaves the step failed.
			JSONObject app=step.getJSONObject("app");ok=false;try{PackageInfo information=packages.getPackageInfo(app.getString("packageName"),0);ok=(Build.VERSION.SDK_INT>=28?information.getLongVersionCode():information.versionCode)>=app.getLong("versionCode");}catch(Exception ignored){}
		 }else if(kind.equals("home")||kind.equals("verify")){
			ResolveInfo home=packages.resolveActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME),PackageManager.MATCH_DEFAULT_ONLY);
			ok=home!=null&&home.activityInfo!=null&&home.activityInfo.packageName.equals(context.getPackageName());
		 }else if(kind.equals("clean")&&!step.optString("result").startsWith("Preservado")){
			try{ApplicationInfo inspect=packages.getApplicationInfo(step.getString("package"),0);ok=!inspect.enabled;}catch(PackageManager.NameNotFoundException missing){ok=true;}
		 }else continue;
		 // Steps of other kinds are skipped before this point, so they neither appear in checks
		 // nor affect passed. With no checks at all, the verdict stays true.
		 checks.put(new JSONObject().put("name",step.optString("name")).put("passed",ok));passed&=ok;
		}
		audit.put("checks",checks).put("passed",passed);value.put("lastValidation",audit);
		AtomicFile atomic=new AtomicFile(file);FileOutputStream output=null;try{output=atomic.startWrite();output.write(value.toString(2).getBytes("UTF-8"));atomic.finishWrite(output);}catch(Exception writeError){if(output!=null)atomic.failWrite(output);}
 }catch(Exception ignored){}}
}
