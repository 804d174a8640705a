/*
 * Runs integrity checks on the running app and on downloaded update archives. verifyEnvironment
 * runs the package-name, debugger, hooking and own-signature checks in that order and stops at the
 * first failure; it does not consult isDeviceRooted. Both signature checks take the SHA-256 of
 * each signing certificate, render it as uppercase hex through the per-byte lambda classes, and
 * accept if any signer equals EXPECTED_RELEASE_SIGNATURE_HASH.
 */
package in.fenvatia.fusionhotspot.security;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;
import android.os.Debug;
import android.util.Log;

import kotlin.collections.ArraysKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.MessageDigest;

import kotlin.text.StringsKt;

public final class SecurityGuard {

     public static final String EXPECTED_PACKAGE_NAME = "in.fenvatia.fusionhotspot";
    
     /**
      * The two signature checks compare against this case-sensitively, using 64 uppercase hex
      * characters built from a 32-byte digest, so any replacement value must also be uppercase.
      */
     public static final String EXPECTED_RELEASE_SIGNATURE_HASH = "5F5449AEECB71D65943C91227E3959FF3030E8C0A1A6B1B2DAF722A08B48C42A";

    private static final String TAG = "SecurityGuard";

    private SecurityGuard() {}

     public static final SecurityGuard INSTANCE = new SecurityGuard();


     public final boolean verifyPackageName(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return Intrinsics.areEqual(context.getPackageName(), EXPECTED_PACKAGE_NAME);
    }


    public final boolean isDebuggerActive() {
        // True when a debugger is attached now or the process is paused waiting for one.
        return Debug.isDebuggerConnected() || Debug.waitingForDebugger();
    }

     public final boolean verifyAppSignature(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Reads the installed package's signing data; a missing package or any other failure
            // lands in the catch and yields false.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            Signature[] apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
            if (apkContentsSigners != null && apkContentsSigners.length != 0) {
                for (Signature signature : apkContentsSigners) {
                    MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                    byte[] digest = messageDigest.digest(signature.toByteArray());
                    Intrinsics.checkNotNull(digest);
                    // An empty separator, prefix and postfix with limit -1 give one unbroken
                    // string of two hex digits per byte, so bytes 0x5F, 0x54 become "5F54".
                    String hashHex = ArraysKt.joinToString(digest, "", "", "", -1, "...", SecurityGuard$verifyAppSignature$hashHex$1.INSTANCE);
                    String str = EXPECTED_RELEASE_SIGNATURE_HASH;
                    // False here means case-sensitive. The first matching signer returns true at
                    // once, so an APK with several signers passes if any one of them matches.
                    if (StringsKt.equals(hashHex, str, false)) {
                        return true;
                    }
                }
                
                Log.e(TAG, "Integrity check failed: Signature mismatch. APK has been re-signed or modified!");
                return false;
            }
            Log.e(TAG, "Integrity check failed: No signatures found");
            return false;
        } catch (Exception e) {
            Log.e(TAG, "Signature verification error: " + e.getMessage());
            return false;
        }
    }

     public final boolean isDeviceRooted() {
        // Short-circuits: the build tags are read only when none of the listed binary paths
        // exists.
        return checkRootBinaries() || checkBuildTags();
    }

    private final boolean checkBuildTags() {
        boolean hasTestKeys = false;
        String str = Build.TAGS;
        if (str != null) {
            // Case-sensitive substring test; a null TAGS value counts as no test keys.
            hasTestKeys = StringsKt.contains(str, "test-keys", false);
        }
        return hasTestKeys;
    }

    private final boolean checkRootBinaries() {
        int i;
        String[] strArr = {"/system/app/Superuser.apk", "/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su", "/data/local/su", "/su/bin/su"};
        i = 0;
        while (i < 10) {
            String str = strArr[i];
            // An exception while probing one path, such as a permission error, is swallowed and
            // the loop moves on to the next path rather than reporting root.
            try {
                File file = new File(str);
                if (file.exists()) {
                    Log.w("SecurityGuard", "Root binary detected at: " + str);
                    return true;
                }
            } catch (Exception unused) {
            }
            i++;
        }
        return false;
    }

     public final boolean isHookingDetected() {
        boolean z;
        try {
            // Only the presence of the class is tested; if it is found, the method returns true
            // without trying the socket probe.
            Class.forName("de.robv.android.xposed.XposedBridge");
            Log.e(TAG, "Hooking framework detected: XposedBridge");
            z = true;
        } catch (ClassNotFoundException unused) {
            try {
                // Frida's default server port on localhost
                Socket socket = new Socket();
                // The connection attempt times out after 200 ms; a refused or timed-out connection
                // throws, and that is read as no hooking.
                socket.connect(new InetSocketAddress("127.0.0.1", 27042), 200);
                socket.close();
                Log.e(TAG, "Hooking framework detected: Frida port 27042 open");
                z = true;
            } catch (Exception e) {
                z = false;
            }
        }
        return z;
    }


     public final boolean verifyEnvironment(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!verifyPackageName(context)) {
            Log.e(TAG, "Integrity failure: Package name altered");
            return false;
        }
        // Because of the else-if chain, a detected debugger skips the hooking probe, and the
        // signature check runs only after every earlier check has passed.
        if (isDebuggerActive()) {
            Log.e(TAG, "Integrity failure: Debugger actively attached to production process");
        }
        else if (isHookingDetected()) {
            Log.e(TAG, "Integrity failure: Hooking framework detected");
        }
        else if (verifyAppSignature(context)) {
            return true;
        }
        return false;
    }


     /**
      * Accepts an update archive only if it exists, reaches a minimum size, parses as a package,
      * carries EXPECTED_PACKAGE_NAME and has a signer matching the release hash.
      */
     public final boolean verifyDownloadedApkSignature(Context context, File file) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(file, "apkFile");
        // Files under 1,000,000 bytes are rejected without being parsed and get the missing-file
        // message; for example a 999,999-byte file returns false here.
        if (file.exists() && file.length() >= 1000000L) {
            try {
                // Parses the archive from its path without installing it; null means the platform
                // could not read it as a package.
                PackageInfo packageArchiveInfo = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNING_CERTIFICATES);
                if (packageArchiveInfo == null) {
                    Log.e(TAG, "Update APK verification failed: Corrupted APK archive");
                    return false;
                }
                // Checked before the signatures, so a correctly signed archive of another package
                // is still rejected.
                if (!Intrinsics.areEqual(packageArchiveInfo.packageName, EXPECTED_PACKAGE_NAME)) {
                    Log.e(TAG, "Update APK verification failed: Package name mismatch (" + packageArchiveInfo.packageName + ")");
                    return false;
                }
                SigningInfo signingInfo = packageArchiveInfo.signingInfo;
                Signature[] apkContentsSigners = signingInfo != null ? signingInfo.getApkContentsSigners() : null;
                if (apkContentsSigners != null && apkContentsSigners.length != 0) {
                    for (Signature signature : apkContentsSigners) {
                        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                        byte[] digest = messageDigest.digest(signature.toByteArray());
                        Intrinsics.checkNotNull(digest);
                        String hashHex = ArraysKt.joinToString(digest, "", "", "", -1, "...", SecurityGuard$verifyDownloadedApkSignature$hashHex$1.INSTANCE);
                        String str = EXPECTED_RELEASE_SIGNATURE_HASH;
                        if (StringsKt.equals(hashHex, str, false)) {
                            Log.i(TAG, "Update APK verified successfully against genuine release signature!");
                            return true;
                        }
                    }
                    
                    Log.e(TAG, "Update APK verification failed: Signature does not match genuine HotelPulse release key!");
                    return false;
                }
                Log.e(TAG, "Update APK verification failed: No signatures found in archive");
                return false;
            } catch (Exception e) {
                // Any failure while parsing or hashing is logged and turned into false.
                Log.e(TAG, "Error verifying downloaded APK signature: " + e.getMessage());
                return false;
            }
        }
        Log.e(TAG, "Update APK verification failed: File missing or invalid size");
        return false;
    }
}
