package com.cyrilia.keygensh;

import com.cyrilia.keygensh.RestOfflineLicense.Payload;

import java.util.Objects;

/**
 * Decrypted payload of the last offline license file that was verified, with the license key, the
 * machine ID and the file text it was obtained from.
 */
public class OfflineLicenseCache {

    private final String licenseKey;
    private final String machineId;
    private final String licenseFileData;
    private final Payload payload;

    /**
     * A null payload makes every later lookup miss.
     */
    public OfflineLicenseCache(final String licenseKey, final String machineId, final String licenseFileData, final Payload payload) {
        this.licenseKey = licenseKey;
        this.machineId = machineId;
        this.licenseFileData = licenseFileData;
        this.payload = payload;
    }

    /**
     * Returns the cached payload only when key, machine ID and file text are all the ones it was
     * obtained from; null otherwise.
     */
    public Payload getOfflineCachedLicense(final String licenseKey, final String machineId, final String licenseFileData) {
        // Null file text never matches, while a null key or machine ID matches only a cached null.
        // Any change to the file text, even in whitespace, misses the cache.
        if (payload != null && licenseFileData != null
                && Objects.equals(this.licenseKey, licenseKey)
                && Objects.equals(this.machineId, machineId)
                && this.licenseFileData.equals(licenseFileData)) {
            return payload;
        }
        return null;
    }
}
