/*
 * Runs shell commands through su -c, su 0 sh -c, or plain sh when mode is empty. authorize chooses
 * the mode by running id under each su form and keeping the first one that reports uid=0.
 */
package br.com.tv123.launcher;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public final class PrepShell{
 private String mode="";
 /**
  * Wraps the value in single quotes and turns each inner quote into '\'', so it's becomes
  * 'it'\''s'. NUL characters are refused.
  */
 public static String quote(String value)throws Exception{if(value.indexOf(0)>=0)throw new Exception("Argumento inválido.");return "'"+value.replace("'","'\\''")+"'";}
 public String mode(){return mode;}
 public boolean authorize(){for(String candidate:new String[]{"su","su0"}){mode=candidate;try{if(run("id",20).matches("(?s).*\\buid=0\\b.*"))return true;}catch(Exception ignored){}}mode="";return false;}
 /**
  * A daemon thread drains the merged output, capped at 2 MiB, so a full pipe cannot stall the
  * child. Meanwhile this thread polls every 100 ms until the deadline. A timeout destroys the
  * process, and a nonzero exit throws with up to 2000 characters of output.
  */
 public String run(String command,int seconds)throws Exception{String[] argv=mode.equals("su")?new String[]{"su","-c",command}:mode.equals("su0")?new String[]{"su","0","sh","-c",command}:new String[]{"sh","-c",command};Process process=new ProcessBuilder(argv).redirectErrorStream(true).start();ByteArrayOutputStream data=new ByteArrayOutputStream();FutureTask<Void> taskReader=new FutureTask<>(()->{try(InputStream input=process.getInputStream()){byte[] buffer=new byte[8192];int read;while((read=input.read(buffer))!=-1){if(data.size()+read>2097152)throw new IOException("Resposta muito grande.");data.write(buffer,0,read);}}return null;});Thread reader=new Thread(taskReader,"prep-output");reader.setDaemon(true);reader.start();Integer exit=null;long limit=System.nanoTime()+seconds*1_000_000_000L;while(System.nanoTime()<limit){try{exit=process.exitValue();break;}catch(IllegalThreadStateException ignored){Thread.sleep(100);}}if(exit==null){process.destroy();throw new IOException("Tempo limite excedido. Confira o relatório antes de repetir.");}taskReader.get(5,TimeUnit.SECONDS);String output=data.toString("UTF-8");if(exit!=0)throw new IOException(output.trim().isEmpty()?"Operação recusada pelo Android.":output.substring(0,Math.min(output.length(),2000)));return output;}
}
