package com.cyrilia.keygensh;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * Helpers of the license client: logging, dates, machine IDs and the decryption of offline license
 * files.
 */
class Utils {

    /**
     * Uses the logger name of ProductLicense, so its log settings also govern these messages.
     */
    private static final Logger LOGGER = Logger.getLogger(ProductLicense.class.getName());
    /**
     * User code and seed that the dongle encrypts into the hardware ID.
     */
    private static final int DONGLE_USER_CODE = 0;
    private static final int[] DONGLE_SEED = {0, 0};

    private Utils() {
    }

    static void log(final Level level, final String message) {
        LOGGER.log(level, message);
    }

    static void log(final Level level, final String message, final Object param) {
        LOGGER.log(level, message, param);
    }

    static void log(final Level level, final String message, final Throwable thrown) {
        LOGGER.log(level, message, thrown);
    }

    /**
     * "ACTIVE" and "active" both give "Active"; null stays null.
     */
    static String toProperCase(final String text) {
        // Empty text is returned as it is.
        if (text == null || text.isEmpty()) {
            return text;
        }
        return text.substring(0, 1).toUpperCase() + text.substring(1).toLowerCase();
    }

    /**
     * Seconds from now until the given ISO-8601 time, negative when it is past. A missing or
     * unreadable time counts as infinitely past (Long.MIN_VALUE).
     */
    static long getSecondsTill(final String isoDate) {
        if (isoDate == null) {
            // Long.MIN_VALUE keeps any check for remaining time above zero false.
            return Long.MIN_VALUE;
        }
        try {
            // A parse failure from either attempt in getEpochSecond ends up here.
            return getEpochSecond(isoDate) - Instant.now().getEpochSecond();
        } catch (final DateTimeParseException ex) {
            log(Level.WARNING, "Unreadable date: {0}", isoDate);
            return Long.MIN_VALUE;
        }
    }

    static long getEpochSecond(final String isoDate) {
        try {
            return Instant.parse(isoDate).getEpochSecond();
        } catch (final DateTimeParseException ex) {
            // Fallback for text that Instant.parse rejects, such as a time with a +02:00 offset.
            // If this also fails, its exception reaches the caller.
            return OffsetDateTime.parse(isoDate).toEpochSecond();
        }
    }

    static long getEpochSecond(final Instant instant) {
        return instant.getEpochSecond();
    }

    static String getHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (final UnknownHostException ex) {
            return "unknown";
        }
    }

    /**
     * Address of this machine as the network sees it; no outside service is asked.
     */
    static String getPublicIp() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (final UnknownHostException ex) {
            return null;
        }
    }

    /**
     * Name of the user's home folder, e.g. "anna" for /home/anna.
     */
    static String getUserHomeName() {
        // An unset user.home gives an empty name.
        return new File(System.getProperty("user.home", "")).getName();
    }

    /**
     * With the dongle, its hardware ID alone. Otherwise one ID per network interface with a
     * hardware address: the SHA-256 of the address in hex, in the order of the interfaces.
     */
    static List<String> getMachineIds(final boolean useDongle) throws NoMachineIdException {
        if (useDongle) {
            // try-with-resources closes the dongle even when reading its ID fails.
            try (Dongle dongle = new Dongle(DONGLE_USER_CODE, DONGLE_SEED)) {
                return Collections.singletonList(dongle.getCustomHardwareId());
            } catch (final DongleException ex) {
                throw new NoMachineIdException(ex.getMessage(), ex);
            }
        }
        final List<String> ids = new ArrayList<>();
        try {
            // digest() resets the MessageDigest, so one instance serves every interface.
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (final NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                final byte[] mac = ni.getHardwareAddress();
                // Interfaces with no hardware address, and loopback and virtual ones, give no ID.
                if (mac == null || mac.length == 0 || ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                final String id = Hex.toHexString(digest.digest(mac));
                // Two interfaces with the same address give one ID. The list keeps the order in
                // which IDs are first seen.
                if (!ids.contains(id)) {
                    ids.add(id);
                }
            }
        } catch (final SocketException | NoSuchAlgorithmException ex) {
            throw new NoMachineIdException("Could not read the network interfaces", ex);
        }
        if (ids.isEmpty()) {
            throw new NoMachineIdException("No network interface with a hardware address");
        }
        return ids;
    }

    /**
     * Decrypts the "enc" field of an offline license file: "ciphertext.iv.tag", each part in
     * Base64, AES-256-GCM with the SHA-256 of license key plus machine ID as key.
     */
    static String decryptOfflineLicense(final String licenseKey, final String machineId, final String encryptedData) throws InvalidCipherTextException, NoSuchAlgorithmException {
        if (licenseKey == null || machineId == null || encryptedData == null) {
            throw new IllegalArgumentException("License key, machine ID and data are needed");
        }
        // split drops trailing empty parts, so "a.b." yields two parts and is refused.
        final String[] parts = encryptedData.split("\\.");
        if (parts.length != 3) {
            throw new IllegalArgumentException("Encrypted data is not ciphertext.iv.tag");
        }
        // Bad Base64 makes decode throw IllegalArgumentException.
        final byte[] cipherText = Base64.getDecoder().decode(parts[0]);
        final byte[] iv = Base64.getDecoder().decode(parts[1]);
        final byte[] tag = Base64.getDecoder().decode(parts[2]);
        // SHA-256 gives 32 bytes, which selects AES-256. Key and machine ID are joined with no
        // separator.
        final byte[] key = MessageDigest.getInstance("SHA-256").digest((licenseKey + machineId).getBytes(StandardCharsets.UTF_8));
        final GCMBlockCipher cipher = new GCMBlockCipher(new AESEngine());
        // The tag length in bits comes from the decoded tag; e.g. 16 bytes give 128.
        cipher.init(false, new AEADParameters(new KeyParameter(key), tag.length * 8, iv));
        // When decrypting, the GCM cipher of Bouncy Castle expects the tag at the end of the
        // input, so the tag is appended to the ciphertext.
        final byte[] input = new byte[cipherText.length + tag.length];
        System.arraycopy(cipherText, 0, input, 0, cipherText.length);
        System.arraycopy(tag, 0, input, cipherText.length, tag.length);
        // getOutputSize leaves out the tag, so the buffer fits the plaintext.
        final byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        // doFinal checks the tag and throws InvalidCipherTextException when key, IV or data do not
        // match. No text is returned before that check.
        length += cipher.doFinal(output, length);
        return new String(output, 0, length, StandardCharsets.UTF_8);
    }

    /**
     * Reads the machine file "<product code>.lic" from the user's home folder, when there is one,
     * as the offline license text. Returns true when it was read.
     */
    static boolean readLicenseDataFromMachineFile(final ProductLicense license) {
        final File machineFile = new File(System.getProperty("user.home", ""), license.getProductCode() + ".lic");
        if (!machineFile.isFile()) {
            return false;
        }
        try {
            // Trimmed, so a trailing newline in the file does not change the license text.
            final String licenseData = new String(Files.readAllBytes(machineFile.toPath()), StandardCharsets.UTF_8).trim();
            if (licenseData.isEmpty()) {
                return false;
            }
            // Passes the license's own isCustomHardwareIdUsed setting back unchanged.
            license.setLicenseTextNoRequests(licenseData, license.isCustomHardwareIdUsed());
            return true;
        } catch (final IOException ex) {
            log(Level.WARNING, "Could not read the machine file", ex);
            return false;
        }
    }
}
