/*
 * Checks two signed entries in a map, each made of a signed string, a Base64 signature and a
 * key-version number. verifyAll reads the three keys of each entry. verifySignature then picks a
 * bundled RSA public key by version through keyBytesFor and checks a SHA256withRSA signature over
 * the UTF-8 bytes of the string. Success is silent; a missing entry or a bad signature throws, so
 * callers treat a normal return as proof that both entries verified.
 */
package local.loader;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Map;

/**
 * Verifies SHA256withRSA signatures of two value/signature/key-version entries in a map.
 * Provides verifyAll(Map) to check everything in one go.
 */
public final class SignatureVerifier {
    /**
     * Entries are checked in array order and the first failure throws, so the second entry is
     * never checked when the first one fails. The map is raw, so each value is cast to String, and
     * a non-String value throws ClassCastException.
     */
    public static void verifyAll(Map m) {
        // Each row names the map keys for one entry: signed value, Base64 signature, key version.
        // The c_-prefixed entry is checked before the plain one.
        final String[][] kv = new String[][]{
                new String[]{"c_c","c_s","c_m"},
                new String[]{"c","s","m"}
        };
        for (String[] set : kv){
            final String k, s, v;
            // Lookups run value, then version, then signature, so the message names the first key
            // missing in that order; for example, a map lacking both c_m and c_s fails with "v,0".
            if ((k=(String)m.get(set[0]))==null)
                throw new IllegalStateException("k,0");
            if ((v=(String)m.get(set[2]))==null)
                throw new IllegalStateException("v,0");
            if ((s=(String)m.get(set[1]))==null)
                throw new IllegalStateException("s,0");
            try {
                // A well-formed but non-matching signature makes verifySignature return false, and
                // that becomes "c,1", distinct from the crypto errors below.
                if (!verifySignature(k, s, v)) throw new IllegalStateException("c,1");
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
                throw new IllegalStateException("q,1",e);
            }
        }
    }
    /**
     * The key parameter is the signed text, not a key; the public key is chosen by the version
     * string. Returns false on a mismatch, and the declared exceptions cover unavailable
     * algorithms and key bytes that fail to parse.
     */
    private static boolean verifySignature(String key, String signatureBase64, String version) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        // Key bytes are rebuilt on every call, since keyBytesFor returns a newly created array
        // each time.
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytesFor(version));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        // SHA256withRSA is the standard name for SHA-256 hashing combined with a PKCS#1 v1.5 RSA
        // signature.
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(pubKey);
        // The text is verified as UTF-8 bytes, so the signer must have encoded it the same way;
        // any other charset makes valid signatures fail.
        sig.update(key.getBytes(StandardCharsets.UTF_8));
        // The basic Base64 decoder accepts no line breaks; invalid input throws
        // IllegalArgumentException, which verifyAll does not catch, so it reaches the caller
        // unwrapped.
        return sig.verify(Base64.getDecoder().decode(signatureBase64));
    }
    /** Returns the X.509-encoded RSA public key for the given key version; unknown versions use the default key. */
    private static byte[] keyBytesFor(String version){
        try{
            // The version must parse as a decimal int: "2", "3" and "4" select their own keys,
            // while "5" or " 3" fall through to the default key.
            switch (Integer.parseInt(version)) {
                case 2:
                    // Each case returns a newly created array, so callers may modify the result
                    // without affecting later calls.
                    return new byte[]{/* X.509-encoded RSA public key, version 2 */
                            48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
                            48, -126, 1, 10, 2, -126, 1, 1, 0, -16, -115, -93, 13, -114, 19, 12, 86, -34, -117, -103, -85, 63, -19, 37,
                            -94, 115, 60, -36, -109, 77, -27, -1, 76, 119, 57, -5, 100, 107, -98, -115, -54, -4, 104, 13, 100, 90, -32, 11,
                            -79, 127, -64, -77, -19, 15, 108, 39, -29, -70, 124, 47, 113, -28, 48, -108, -48, 39, 117, 54, -81, -74, 76, -42,
                            71, -7, -96, 69, 63, -28, -62, -13, 97, -79, -110, 65, -3, -41, 37, 29, 18, 15, -76, 24, -48, 14, -127, 9,
                            9, 123, 77, -100, -78, -122, -82, 83, -23, -98, 56, 98, 21, 39, 84, -40, -68, -69, -32, -114, -91, -119, 73, -102,
                            92, 96, -43, -40, -92, -18, 21, 125, -102, 108, 16, -85, 49, 21, -128, -25, -74, 122, 18, 124, -110, 107, 18, 26,
                            -111, 39, -32, 111, 80, -33, -24, 108, 38, 35, -53, 70, -114, -85, 97, -34, -79, 56, 27, 54, -77, 118, 88, 24,
                            -91, 99, 109, 104, -13, -63, -126, -107, 60, 75, -108, 59, 50, -19, 38, -86, 51, -56, -107, 58, 95, -82, 36, 94,
                            -55, 126, -116, -78, 73, 72, -54, -124, 73, -121, -3, 104, 127, -123, -68, 36, -112, -32, 23, -104, 73, -24, 21, 123,
                            6, 112, -36, 0, -104, 30, -15, 127, 58, -2, -38, -41, -6, 120, 78, -108, 39, 109, -113, -104, -46, -21, 50, -56,
                            37, -114, 25, 115, 123, -97, 2, 70, 21, -90, 95, 68, 44, -72, -127, 5, 18, -84, -115, 32, 105, -121, 44, 127,
                            -41, 2, 3, 1, 0, 1
                    };
                case 3:
                    return new byte[]{/* X.509-encoded RSA public key, version 3 */
                            48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
                            48, -126, 1, 10, 2, -126, 1, 1, 0, -106, -103, 3, -100, -80, -79, -67, 104, 115, 40, 102, -101, -117, -22, -108,
                            46, -60, -98, 10, 99, 66, -93, 54, -53, -47, -94, -10, 87, 44, 64, 100, 53, -100, -108, -47, 113, -103, -48, -7,
                            -4, 98, 116, 92, 106, 57, -44, 34, -91, 74, 37, 83, 57, 95, 52, 79, 67, -6, 124, 81, 84, 49, -103, 120,
                            94, 77, 121, 61, 84, 84, 78, 32, -104, -52, -27, 118, 77, 8, -16, -80, -101, 15, 8, 104, -81, -65, 42, 43,
                            -34, -102, 24, -55, 106, 55, -65, 34, 84, 36, -114, -36, -19, -64, 114, 68, -47, 69, -80, 11, -90, 56, 46, 104,
                            -63, 64, -84, 125, 51, -90, 2, -76, -5, 45, -91, -124, -95, -105, 47, 39, -80, -16, 47, 3, 37, 12, -63, -8,
                            -6, -30, -66, 53, -67, 21, 86, -38, -110, -83, -112, -114, -90, -14, -37, -44, 54, -114, -11, -123, 114, 99, 122, 122,
                            -116, -70, 99, 11, -48, 123, 30, 123, -18, -105, 41, -118, 91, -91, -16, -82, -82, -121, -90, 52, 17, 18, 6, 19,
                            -9, -32, 108, -14, -90, -126, 30, -9, -90, -33, 119, 16, -22, 88, 64, 33, 51, -118, 58, -23, 58, -91, 19, -112,
                            -10, 125, -32, 47, -1, -37, -25, 13, -107, 108, -128, 6, -117, -83, 78, 43, 117, -73, 47, -88, 26, -114, 10, -57,
                            -23, 43, 36, 33, -85, 94, -18, 83, 84, 16, 108, 36, 16, -99, -62, 24, -14, 80, -58, 28, 76, -62, 64, 65,
                            37, 2, 3, 1, 0, 1
                    };
                case 4:
                    return new byte[]{/* X.509-encoded RSA public key, version 4 */
                            48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
                            48, -126, 1, 10, 2, -126, 1, 1, 0, -119, -45, 119, 98, 119, -61, 77, 30, 36, 123, 76, -90, -66, -112, 93,
                            -43, -95, -17, 103, 12, 101, -56, 37, -87, -23, -80, -49, -123, 78, -101, 25, -105, 14, -87, -26, 9, -16, -66, 112,
                            -12, 121, -44, -64, -39, 86, 54, 21, -74, 53, -115, -34, 59, -57, -17, 78, -41, -125, 112, -35, 123, 44, 77, -76,
                            -106, -1, -53, -77, 33, 99, 12, -26, -65, -41, 112, -68, 17, 44, -104, -40, -120, 43, -12, 45, 110, -61, -109, -63,
                            64, 111, -25, 57, 35, 39, 114, -34, 72, 74, 25, -61, 116, 85, -19, 56, -19, -109, -45, 51, 13, 93, -105, 108,
                            96, -37, 5, -80, 89, -48, -31, -43, -23, -49, 59, -87, 101, -6, -119, -31, -45, -116, -76, -28, -123, 62, 1, 67,
                            115, 127, 40, -22, 51, -116, -41, 41, -30, 7, 65, 19, -112, -119, 87, -30, -3, 52, 22, -89, -35, 108, 1, 47,
                            -121, 35, 52, 81, -116, -25, -48, -56, 92, 112, -23, -86, 92, 35, 44, 88, -74, 109, 88, -14, 85, -97, -36, 97,
                            -113, -9, 7, 24, 82, -53, 42, 83, -34, -15, -73, 120, -120, -16, 101, -101, -27, 38, 65, -14, 86, -50, 49, 30,
                            -43, 43, 19, 124, -25, -17, -64, -89, -96, 99, 97, 52, -14, -34, -31, 41, -28, -110, 73, -99, -70, 81, 47, 88,
                            -29, 119, -23, 92, -56, 91, 79, -91, -8, -14, 43, 71, 29, 56, -94, -22, -82, -91, 119, 79, 112, 68, -118, 83,
                            -115, 2, 3, 1, 0, 1
                    };
                // Any other number, including 0, 1 and negatives, breaks out to the default key
                // below.
                default:
                    break;
            }
        } catch (NumberFormatException ignore){
            //swallow
        }
        // Reached for unparseable versions and for numbers with no case above; null also lands
        // here, because parseInt throws NumberFormatException for it. Verification then succeeds
        // only if the signature was made with the private key matching this default key.
        return new byte[]{/* X.509-encoded RSA public key, default */
                48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0,
                48, -126, 1, 10, 2, -126, 1, 1, 0, -34, -98, 11, 127, 19, 108, 41, 57, -128, 101, 121, 73, 87, -122, 118,
                -126, 109, -29, -62, 69, -97, 15, -43, -71, -112, -50, 32, 58, 33, -68, -36, -34, -28, -19, 70, -125, -111, -68, -107,
                -95, 103, -36, -34, 124, 32, 31, -96, 85, 27, -114, 73, -93, -19, 127, 40, 115, 59, -31, -66, 50, 20, 28, 67,
                124, -33, 45, -26, -103, 92, 107, 73, 118, -105, 77, 75, 118, 32, -77, -95, 105, -52, -105, 109, -19, 94, -73, 115,
                89, -79, -73, 73, 90, -16, -35, 99, 76, 27, -119, 82, -16, 55, -44, -122, 6, -8, 100, -40, -69, 117, -45, -89,
                107, -10, -30, 104, 45, 124, 30, -114, -116, -49, 81, 56, 40, -83, 11, 98, -68, -128, 55, -34, 92, 41, -38, -75,
                87, -90, -16, -14, -111, -91, 57, -13, -21, -11, 119, -52, -26, -18, -116, -94, -105, 55, 10, 102, -15, 105, -38, 36,
                13, 24, -108, -115, 67, -55, 3, -77, 70, -31, -11, -38, -46, 26, 16, 38, -94, -77, -112, 77, 54, 45, 33, 125,
                68, 74, 87, -43, 52, -92, -123, 48, -27, 31, 108, 4, 100, -34, 24, 27, -27, 70, 118, -39, 123, 105, 30, 64,
                61, 44, -58, -34, 62, -99, 44, 112, 63, -31, 119, -111, -79, 79, 77, -62, 22, 64, 72, 90, 100, 102, 91, 115,
                -47, -80, 46, -23, -68, 115, 116, -42, -109, 113, 39, -64, 51, 0, -98, -69, -51, -122, 95, -22, -22, -95, 42, 82,
                111, 2, 3, 1, 0, 1
        };
    }
}
