/*
 * Checks SignatureVerifier.verifyAll on configs from Fixtures.signedConfig: each listed key
 * version must verify, while a changed signed value, a key version that did not make the
 * signature, or a removed signature must throw IllegalStateException.
 */
package local.loader;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.junit.jupiter.api.Test;

class SignatureVerifierTest {
    @Test
    void aConfigSignedWithEachKeyVersionVerifies() throws Exception {
        for (String keyVersion : new String[]{"2", "3", "4", "7"})
            SignatureVerifier.verifyAll(Fixtures.signedConfig(keyVersion));
    }

    @Test
    void aChangedValueAnotherKeysSignatureOrAMissingEntryIsRefused() throws Exception {
        Map<Object, Object> changed = Fixtures.signedConfig("2");
        changed.put("c", "bad");
        assertThrows(IllegalStateException.class, () -> SignatureVerifier.verifyAll(changed));
        Map<Object, Object> otherKey = Fixtures.signedConfig("2");
        // c_m now names key 4, which did not sign c_s.
        otherKey.put("c_m", "4");
        assertThrows(IllegalStateException.class, () -> SignatureVerifier.verifyAll(otherKey));
        Map<Object, Object> missing = Fixtures.signedConfig("2");
        missing.remove("s");
        assertThrows(IllegalStateException.class, () -> SignatureVerifier.verifyAll(missing));
    }
}
