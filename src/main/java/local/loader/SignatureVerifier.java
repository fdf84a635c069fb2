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
     * Both sets must verify. The first missing entry or bad signature throws, and nothing is
     * returned on success.
     */
    public static void verifyAll(Map m) {
        final String[][] kv = new String[][]{
                new String[]{"c_c","c_s","c_m"},
                new String[]{"c","s","m"}
        };
        for (String[] set : kv){
            final String k, s, v;
            // The entries are read in the order k, v, s, and each must be a String, otherwise a
            // ClassCastException is thrown.
            if ((k=(String)m.get(set[0]))==null)
                throw new IllegalStateException("k,0");
            if ((v=(String)m.get(set[2]))==null)
                throw new IllegalStateException("v,0");
            if ((s=(String)m.get(set[1]))==null)
                throw new IllegalStateException("s,0");
            try {
                // Base64 decoding errors are not caught here and escape as
                // IllegalArgumentException.
                if (!verifySignature(k, s, v)) throw new IllegalStateException("c,1");
            } catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
                throw new IllegalStateException("q,1",e);
            }
        }
    }
    private static boolean verifySignature(String key, String signatureBase64, String version) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, InvalidKeySpecException {
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytesFor(version));
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey pubKey = keyFactory.generatePublic(keySpec);
        Signature sig = Signature.getInstance("SHA256withRSA");
        sig.initVerify(pubKey);
        // The signature covers the UTF-8 bytes of the k entry.
        sig.update(key.getBytes(StandardCharsets.UTF_8));
        boolean valid = sig.verify(Base64.getDecoder().decode(signatureBase64));
        return valid;
    }
    /** Returns the X.509-encoded RSA public key for the given key version; unknown versions use the default key. */
    private static byte[] keyBytesFor(String version){
        try{
            // A non-numeric version or one other than 2, 3 or 4 falls back to the default key, so
            // no version ever fails lookup.
            switch (Integer.parseInt(version)) {
                case 2:
                    return new byte[]{/* X.509-encoded RSA public key, version 2 */};
                case 3:
                    return new byte[]{/* X.509-encoded RSA public key, version 3 */};
                case 4:
                    return new byte[]{/* X.509-encoded RSA public key, version 4 */};
                default:
                    break;
            }
        } catch (NumberFormatException ignore){
            //swallow
        }
        return new byte[]{/* X.509-encoded RSA public key, default */};
    }
}
