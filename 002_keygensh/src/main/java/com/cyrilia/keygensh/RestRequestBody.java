/*
 * Builder classes that assemble the JSON bodies sent for machine activation, process spawning and
 * usage increments. Each with method sets one field and returns the same object, so a body is
 * built by chaining calls and nesting objects: an ActivateMachineRequest wraps its data, whose
 * attributes hold the machine details and whose relationships point to a license or machine by
 * type and id. Fields that are never set stay null. The objects are mutable, so a builder that is
 * reused carries over its earlier values.
 */
package com.cyrilia.keygensh;

import java.util.HashMap;
import java.util.Map;

/**
 * Request body types for the machine activation, the process spawn and the usage increment calls.
 * Gson writes the fields as they are named here; null fields are left out.
 */
public class RestRequestBody {

    /**
     * Who started a machine activation; sent in the machine metadata.
     */
    public enum Origin {
        USER,
        AUTOMATIC
    }

    /**
     * The outer object only wraps data, so type, attributes and relationships sit one level down,
     * under a data key.
     */
    public static class ActivateMachineRequest {

        private ActivateMachineRequestData data;

        public ActivateMachineRequest withData(final ActivateMachineRequestData data) {
            this.data = data;
            return this;
        }
    }

    public static class ActivateMachineRequestData {

        private String type;
        private RequestAttributes attributes;
        private Relationships relationships;

        public ActivateMachineRequestData withType(final String type) {
            this.type = type;
            return this;
        }

        public ActivateMachineRequestData withAttributes(final RequestAttributes attributes) {
            this.attributes = attributes;
            return this;
        }

        public ActivateMachineRequestData withRelationships(final Relationships relationships) {
            this.relationships = relationships;
            return this;
        }
    }

    public static class RequestAttributes {

        private String fingerprint;
        private String platform;
        /**
         * The JSON key follows the field name, hostname, not the setter name withHostName, so
         * renaming the field changes the body.
         */
        private String hostname;
        /**
         * Set through withIpAddress but sent under the key ip.
         */
        private String ip;
        private String name;
        /**
         * The process ID is kept as text, so a caller converts a number before passing it.
         */
        private String pid;
        private Map<String, String> metadata;

        public RequestAttributes withFingerprint(final String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        public RequestAttributes withPlatform(final String platform) {
            this.platform = platform;
            return this;
        }

        public RequestAttributes withHostName(final String hostName) {
            this.hostname = hostName;
            return this;
        }

        public RequestAttributes withIpAddress(final String ipAddress) {
            this.ip = ipAddress;
            return this;
        }

        public RequestAttributes withName(final String name) {
            this.name = name;
            return this;
        }

        public RequestAttributes withPid(final String pid) {
            this.pid = pid;
            return this;
        }

        /**
         * Adds one entry; the map is created on the first call.
         */
        public RequestAttributes withMetadata(final String key, final String value) {
            if (metadata == null) {
                metadata = new HashMap<>();
            }
            // A repeated key replaces the earlier value, since put on a HashMap keeps one entry
            // per key.
            metadata.put(key, value);
            return this;
        }
    }

    public static class Relationships {

        /**
         * Either link may stay null, which drops it from the body, so a request can name only the
         * license, only the machine, or both.
         */
        private RelationShip license;
        private RelationShip machine;

        public Relationships withLicense(final RelationShip license) {
            this.license = license;
            return this;
        }

        public Relationships withMachine(final RelationShip machine) {
            this.machine = machine;
            return this;
        }
    }

    public static class RelationShip {

        private RelationShipData data;

        public RelationShip withData(final RelationShipData data) {
            this.data = data;
            return this;
        }
    }

    public static class RelationShipData {

        private String type;
        private String id;

        public RelationShipData withType(final String type) {
            this.type = type;
            return this;
        }

        public RelationShipData withId(final String id) {
            this.id = id;
            return this;
        }
    }

    public static class IncrementLicenseUsage {

        private IncrementLicenseUsageMeta meta;

        public IncrementLicenseUsage withMeta(final IncrementLicenseUsageMeta meta) {
            this.meta = meta;
            return this;
        }
    }

    public static class IncrementLicenseUsageMeta {

        /**
         * As a primitive this is never null, so the body always carries it, with 0 when
         * withIncrement is not called.
         */
        private int increment;

        public IncrementLicenseUsageMeta withIncrement(final int increment) {
            this.increment = increment;
            return this;
        }
    }
}
