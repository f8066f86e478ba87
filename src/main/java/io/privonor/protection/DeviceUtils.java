/*
 * Holds two static checks. checkDevice looks for an su binary at a fixed list of paths.
 * createRegisterToken hashes a server challenge together with the app's package and the sorted
 * Unix socket names read from /proc/net/unix. The names are also written into the caller's
 * RegisterTokenExtra, so the list sent next to the token is exactly the one that was hashed.
 */
package io.privonor.protection;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.TreeSet;

/** Device checks and the register token. */
class DeviceUtils {

    /**
     * Checked in this order. The first one that exists is the one named in the returned exception.
     */
    private static final String[] SU_PATHS = {
            "/system/bin/su", "/system/xbin/su", "/sbin/su", "/system/sd/xbin/su", "/system/bin/failsafe/su",
            "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/su/bin/su", "/vendor/bin/su"};

    /** Receives the advertising id, or null where it can't be had. */
    interface AdvertisingIdCallback {
        void onAdvertisingId(String adId);
    }

    /** Returns why the device counts as rooted, or null. */
    static Throwable checkDevice() {
        // Returns on the first hit, so at most one path is reported even when several exist.
        for (String path : SU_PATHS) {
            if (new File(path).exists()) {
                return new SecurityException("rooted device: " + path);
            }
        }
        return null;
    }

    /**
     * Lists the device's Unix domain socket names into extra.udsNames and returns the SHA-256, in
     * hex, of the challenge, the app's package and those names, joined as challenge|package|a,b.
     */
    static String createRegisterToken(Context context, String challenge, RegisterTokenExtra extra) throws Exception {
        // A TreeSet drops duplicate names and keeps them sorted, so the joined string and hash do
        // not depend on the order in which the kernel lists sockets.
        TreeSet<String> names = new TreeSet<>();
        File unix = new File("/proc/net/unix");
        // When the file can't be read, the list stays empty and the hashed string ends in a bare
        // separator, as in challenge|package|.
        if (unix.canRead()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(unix))) {
                reader.readLine(); // the header
                for (String line; (line = reader.readLine()) != null; ) {
                    String[] columns = line.trim().split("\\s+");
                    // Columns: Num RefCount Protocol Flags Type St Inode [Path]
                    if (columns.length > 7) {
                        // Sockets without a path have only seven columns and are skipped. A line
                        // with a path has at least eight, and its eighth becomes a name.
                        names.add(columns[7]);
                    }
                }
            } catch (IOException e) {
                // A read failure midway discards the partial list, so the token covers either
                // every name that was read or none.
                names.clear();
            }
        }
        extra.udsNames = new ArrayList<>(names);
        StringBuilder joined = new StringBuilder();
        for (String name : extra.udsNames) {
            // A comma goes before every name but the first, giving a,b,c for three names.
            joined.append(joined.length() == 0 ? "" : ",").append(name);
        }
        byte[] hash = MessageDigest.getInstance("SHA-256")
                .digest((challenge + "|" + context.getPackageName() + "|" + joined).getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : hash) {
            // Writes each byte as two lowercase hex digits, turning the 32-byte digest into 64
            // characters. %02x prints a negative byte as its unsigned value, so -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
