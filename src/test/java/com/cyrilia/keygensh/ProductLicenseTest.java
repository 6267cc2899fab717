/*
 * Tests ProductLicense against a local licence server that refuses keys, and against offline
 * licence files held in preferences. Each test gets a fresh, randomly named preferences node that
 * is removed afterwards. storeOfflineFile writes a machine file: a JSON payload encrypted with
 * AES-256-GCM under SHA-256 of key plus machine id, signed with Ed25519, wrapped in Base64 between
 * BEGIN and END lines. The offline tests check that a failing signature, or an expiry past the
 * grace, leaves the licence invalid and without entitlements.
 */
package com.cyrilia.keygensh;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.UUID;
import java.util.prefs.Preferences;
import licenceserver.LicenceServerStandIn;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.generators.Ed25519KeyPairGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.Ed25519KeyGenerationParameters;
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.signers.Ed25519Signer;
import org.bouncycastle.util.encoders.Hex;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The licence client against the refusing licence server stand-in, and its check of offline
 * licence files.
 */
class ProductLicenseTest {

    private static final String PRODUCT_ID = "test-product";
    private Preferences preferences;
    /**
     * Set by the callback given as the last ProductLicense argument; the refused-key test expects
     * it to stay false.
     */
    private boolean killed;

    @BeforeEach
    void preferences() {
        // A random UUID in the node name stops tests from sharing stored keys.
        preferences = Preferences.userRoot().node("com/cyrilia/keygensh/test-" + UUID.randomUUID());
    }

    @AfterEach
    void removePreferences() throws Exception {
        preferences.removeNode();
    }

    private ProductLicense license(String publicKey, String apiURL) {
        // The product id matches the one written into the offline payload; the fixed instant
        // argument is used as it stands.
        return new ProductLicense(preferences, publicKey, "test-account", apiURL, "test-product", PRODUCT_ID,
                Instant.parse("2025-01-01T00:00:00Z"), () -> killed = true);
    }

    /**
     * A new Ed25519 pair on each call, so two calls give different keys, which the signature test
     * relies on.
     */
    private static AsymmetricCipherKeyPair keyPair() {
        Ed25519KeyPairGenerator generator = new Ed25519KeyPairGenerator();
        generator.init(new Ed25519KeyGenerationParameters(new SecureRandom()));
        return generator.generateKeyPair();
    }

    private static String hex(AsymmetricCipherKeyPair keyPair) {
        // The 32 encoded bytes of the Ed25519 public key, as hex, in the form passed to license.
        return Hex.toHexString(((Ed25519PublicKeyParameters) keyPair.getPublic()).getEncoded());
    }

    @Test
    void aKeyEnteredIsRefusedByTheLicenceServer() throws Exception {
        // Port 0 lets the server pick a free port, read back with getPort.
        LicenceServerStandIn server = new LicenceServerStandIn(0).start();
        try {
            ProductLicense license = license(hex(keyPair()), "http://localhost:" + server.getPort());
            // what the licence window does with a key the user enters
            RestResponse result = license.setLicenseKey("KEY-ENTERED-BY-THE-USER", false);
            // Entering the key reports no errors; the refusal shows up only once validateLicense
            // reaches the server.
            assertTrue(result.getErrors().isEmpty());
            license.saveLicense();
            assertFalse(license.validateLicense(true));

            assertTrue(server.getRequestCount() > 0);
            assertEquals("LICENSE_REFUSED", license.getLastResponse().getErrors().get(0).getCode());
            assertFalse(license.isLicenseValid());
            assertFalse(license.hasEntitlement("Orario"));
            assertTrue(license.isUserAttentionRequired());
            // The refused key stays saved in preferences.
            assertEquals("KEY-ENTERED-BY-THE-USER", preferences.get("license-key", null));
            assertFalse(killed);
        } finally {
            server.stop();
        }
    }

    /**
     * Stores, as the licence window does, an offline licence file for this product and machine: a
     * file valid for 30 days holding a licence that expires at the given time, signed with the key.
     */
    private void storeOfflineFile(Instant licenceExpiry, AsymmetricCipherKeyPair signingKey) throws Exception {
        String licenseKey = "OFFLINE-KEY";
        // The encryption key depends on this machine id, so decrypting needs both the licence key
        // and the id.
        String machineId = Utils.getMachineIds(false).get(0);
        // a payload for this product and machine, valid for 30 days, encrypted as the client expects
        Instant now = Instant.now();
        String payload = new JSONObject()
                .put("meta", new JSONObject().put("issued", now.minus(1, ChronoUnit.MINUTES).toString())
                        .put("expiry", now.plus(30, ChronoUnit.DAYS).toString()))
                .put("data", new JSONObject().put("type", "machines").put("id", "m1").put("relationships",
                        new JSONObject().put("product", new JSONObject().put("data",
                                new JSONObject().put("type", "products").put("id", PRODUCT_ID)))))
                .put("included", new org.json.JSONArray()
                        .put(new JSONObject().put("type", "licenses").put("id", "l1").put("attributes",
                                new JSONObject().put("name", "Test").put("status", "ACTIVE")
                                        .put("expiry", licenceExpiry.toString())))
                        .put(new JSONObject().put("type", "entitlements").put("attributes",
                                new JSONObject().put("name", "Orario"))))
                .toString();
        // SHA-256 gives 32 bytes, the key size of AES-256.
        byte[] key = MessageDigest.getInstance("SHA-256").digest((licenseKey + machineId).getBytes(StandardCharsets.UTF_8));
        // A random 12-byte nonce, the usual size for GCM.
        byte[] iv = new byte[12];
        new SecureRandom().nextBytes(iv);
        GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        // true selects encryption; 128 is the tag length in bits.
        cipher.init(true, new AEADParameters(new KeyParameter(key), 128, iv));
        byte[] plain = payload.getBytes(StandardCharsets.UTF_8);
        // The output holds the ciphertext plus the 16-byte tag.
        byte[] out = new byte[cipher.getOutputSize(plain.length)];
        int n = cipher.processBytes(plain, 0, plain.length, out, 0);
        n += cipher.doFinal(out, n);
        Base64.Encoder b64 = Base64.getEncoder();
        // The tag is the last 16 bytes: for a 500-byte payload n is 516, ciphertext bytes 0 to 500
        // and tag 500 to 516, written as ciphertext, nonce and tag in Base64 joined by dots.
        String enc = b64.encodeToString(java.util.Arrays.copyOfRange(out, 0, n - 16)) + "."
                + b64.encodeToString(iv) + "." + b64.encodeToString(java.util.Arrays.copyOfRange(out, n - 16, n));

        Ed25519Signer signer = new Ed25519Signer();
        signer.init(true, signingKey.getPrivate());
        // The signed message is "machine/" followed by enc; Base64 and dots are ASCII, so the
        // default charset gives the same bytes.
        byte[] signed = ("machine/" + enc).getBytes();
        signer.update(signed, 0, signed.length);
        String sig = b64.encodeToString(signer.generateSignature());
        String file = "-----BEGIN MACHINE FILE-----\n"
                + b64.encodeToString(new JSONObject().put("enc", enc).put("sig", sig).put("alg", "aes-256-gcm+ed25519")
                        .toString().getBytes(StandardCharsets.UTF_8))
                + "\n-----END MACHINE FILE-----\n";
        preferences.put("license-key", licenseKey);
        // The file is stored beside the licence key under the name offline-license.1.
        preferences.put("offline-license.1", file);
    }

    @Test
    void anOfflineLicenceFileWhoseSignatureDoesNotHoldIsRejected() throws Exception {
        // signed with a key that is not the one the client checks against
        storeOfflineFile(Instant.now().plus(30, ChronoUnit.DAYS), keyPair());
        // A second keyPair differs from the signing one, so the signature check must fail.
        ProductLicense license = license(hex(keyPair()), "http://localhost:1");
        assertTrue(license.isOfflineMode());
        assertFalse(license.isLicenseValid());
        assertFalse(license.hasEntitlement("Orario"));
        assertEquals("Invalid", license.getValidationStatus());
    }

    @Test
    void anOfflineLicenceExpiredPastTheGraceIsRejectedThoughItsSignatureHolds() throws Exception {
        // the grace after expiry is 31 days
        AsymmetricCipherKeyPair key = keyPair();
        // 32 days past expiry goes beyond the 31-day grace, while the file stays valid for 30 more
        // days, so only the licence expiry can cause the rejection.
        storeOfflineFile(Instant.now().minus(32, ChronoUnit.DAYS), key);
        ProductLicense license = license(hex(key), "http://localhost:1");
        assertTrue(license.isOfflineMode());
        assertFalse(license.isLicenseValid());
        assertFalse(license.hasEntitlement("Orario"));
    }
}
