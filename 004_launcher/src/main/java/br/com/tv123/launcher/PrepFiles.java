/*
 * Supplies payload files named in the policy's files map as local copies checked against their
 * declared size and SHA-256. get reuses a cached copy while it still matches. Otherwise it fills a
 * temporary file from a bundled asset, or from a download limited to one fixed address prefix. It
 * checks that file with hash and only then renames it into place.
 */
package br.com.tv123.launcher;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class PrepFiles{
 private final Context context;private final PrepPolicy policy;
 public PrepFiles(Context context,PrepPolicy policy){this.context=context;this.policy=policy;}
 public static String hash(File file)throws Exception{MessageDigest digest=MessageDigest.getInstance("SHA-256");try(InputStream input=new FileInputStream(file)){byte[] buffer=new byte[65536];for(int read;(read=input.read(buffer))!=-1;)digest.update(buffer,0,read);}return ReleasePolicy.hex(digest.digest());}
 public File get(String logicalName,Transfer.Progress progress)throws Exception{
 // Naming the folder after the digest keeps copies of different content apart. The file keeps only
 // the last path segment, so "a/b/tool.bin" becomes tool.bin.
 JSONObject descriptor=policy.source.getJSONObject("files").getJSONObject(logicalName);File folder=new File(context.getFilesDir(),"prep-payloads/"+descriptor.getString("sha256"));
	if(!folder.isDirectory()&&!folder.mkdirs())throw new IOException("Sem espaço para preparar arquivos.");File destination=new File(folder,logicalName.substring(logicalName.lastIndexOf('/')+1));
	if(destination.isFile()&&destination.length()==descriptor.getLong("bytes")&&hash(destination).equals(descriptor.getString("sha256")))return destination;
 File temporary=new File(folder,"incoming.part");
	if(descriptor.has("asset"))try(InputStream input=context.getAssets().open(descriptor.getString("asset"));FileOutputStream output=new FileOutputStream(temporary)){byte[] buffer=new byte[65536];for(int read;(read=input.read(buffer))!=-1;)output.write(buffer,0,read);output.getFD().sync();}
	else{String address=descriptor.getString("url");if(!address.startsWith("https://launcher-host.example/launcher/prep/"))throw new IOException("Auxiliar fora da hospedagem Exemplo.");Transfer.apk(address,temporary,descriptor.getString("sha256"),progress,new AtomicBoolean());}
	if(temporary.length()!=descriptor.getLong("bytes")||!hash(temporary).equals(descriptor.getString("sha256"))){temporary.delete();throw new IOException("Auxiliar divergente da base 5.5.2.");}
	// Data reaches destination only through this rename, after verification. That is why a file
	// found there with the right size and digest is taken as complete on later calls.
	if(destination.exists()&&!destination.delete()||!temporary.renameTo(destination))throw new IOException("Falha ao salvar auxiliar.");
 return destination;
 }
}
