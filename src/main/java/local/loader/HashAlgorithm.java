/*
 * Picks a message digest that the runtime supports and hashes whole files to lowercase hex
 * strings; ClientLoader compares these strings with the expected client hash.
 */
package local.loader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class HashAlgorithm {
    private static final String[] algorithmNames = new String[]{"SHA-1", "SHA-256", "SHA-512", "MD5"};
    final String algorithm;

    /**
     * Tries the names in order and stores the canonical name the runtime reports for the first
     * supported one; returns null when none is available.
     */
    public static HashAlgorithm firstAvailable() {
        int index = 0;

        while(index < algorithmNames.length) {
            String algorithm = algorithmNames[index];

            try {
                return new HashAlgorithm(MessageDigest.getInstance(algorithm).getAlgorithm());
            } catch (NoSuchAlgorithmException e) {
                ++index;
            }
        }

        return null;
    }

    /**
     * Reads the whole file into memory before hashing. An unreadable file gives null instead of an
     * exception, and its error is reported only when retryCount is above 1, so early retries stay
     * quiet.
     */
    public static String hashFile(ConfigLoader errorHandler, int retryCount, File inputFile, HashAlgorithm hashAlgorithm) {
        if (inputFile.isDirectory()) {
            throw new IllegalArgumentException("File: " + inputFile + " is directory!");
        } else {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance(hashAlgorithm.algorithm);
                messageDigest.update(Files.readAllBytes(inputFile.toPath()));
                return toHex(messageDigest);
            } catch (NoSuchAlgorithmException e) {
                throw new RuntimeException("Unable to verify file: " + inputFile, e);
            } catch (IOException e) {
                if (retryCount > 1) {
                    errorHandler.reportError("unable to verify file: " + inputFile, e);
                }

                return null;
            }
        }
    }

    public static String toHex(MessageDigest messageDigest) {
        byte[] digestBytes = messageDigest.digest();
        StringBuilder hexString = new StringBuilder(512);

        for(int byteIndex = 0; byteIndex < digestBytes.length; ++byteIndex) {
            // OR-ing with 256 makes each byte give three hex digits, e.g. 0x0a gives "10a";
            // substring(1, 3) keeps "0a", so every byte adds exactly two digits, with its leading
            // zero kept.
            String hexByte = Integer.toHexString(digestBytes[byteIndex] & 255 | 256);
            hexString.append(hexByte.substring(1, 3));
        }

        return hexString.toString();
    }

    private HashAlgorithm(String algorithm) {
        this.algorithm = algorithm;
    }

    /**
     * E.g. algorithm "SHA-256" and base name "client" give "client-sha256"; with no algorithm the
     * base name is returned unchanged.
     */
    public static String versionedName(HashAlgorithm hashAlgorithm, String baseName) {
        return hashAlgorithm == null ? baseName : baseName + "-" + hashAlgorithm.algorithm.replace("-", "").toLowerCase(Locale.ENGLISH);
    }
}
