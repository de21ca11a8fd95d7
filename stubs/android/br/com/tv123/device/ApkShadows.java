/*
 * Stand-in for two parts of the TV box that a signed APK goes through when PackageManager reads an
 * archive, where the Android stand-in (Robolectric on a desktop JVM) falls short: the platform maps
 * the file into a DirectByteBuffer to check its signature, which a desktop JVM does not let it
 * create, so MappedFile reads the same bytes through a FileChannel; and Robolectric's SigningInfo
 * keeps its own empty signer list, so Signing fills it from the verified signing details, as the
 * box's SigningInfo does.
 */
package br.com.tv123.device;

import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.ReflectionHelpers;

public final class ApkShadows {
    private ApkShadows() {}

    @Implements(className = "android.util.apk.MemoryMappedFileDataSource", isInAndroidSdk = false)
    public static class MappedFile {
        @RealObject private Object source;

        @Implementation
        protected void feedIntoDataDigester(@ClassName("android.util.apk.DataDigester") Object digester, long offset, int size)
                throws Exception {
            FileDescriptor fd = ReflectionHelpers.getField(source, "mFd");
            long position = ReflectionHelpers.<Long>getField(source, "mFilePosition") + offset;
            ByteBuffer buffer = ByteBuffer.allocate(size);
            // The channel shares the descriptor with the verifier, which closes it itself.
            FileChannel channel = new FileInputStream(fd).getChannel();
            while (buffer.hasRemaining()) {
                if (channel.read(buffer, position + buffer.position()) < 0) throw new IOException("APK menor que o esperado.");
            }
            buffer.flip();
            Method consume = Class.forName("android.util.apk.DataDigester", true, source.getClass().getClassLoader())
                    .getMethod("consume", ByteBuffer.class);
            consume.setAccessible(true);
            consume.invoke(digester, buffer);
        }
    }

    @Implements(SigningInfo.class)
    public static class Signing extends ShadowSigningInfo {
        @Implementation
        protected void __constructor__(SigningDetails details) {
            setSignatures(details.getSignatures());
            setPastSigningCertificates(details.getPastSigningCertificates());
        }
    }
}
