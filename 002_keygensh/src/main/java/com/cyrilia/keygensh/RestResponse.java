/*
 * Models a single-resource response: top-level id and type, a list of error entries, a meta block
 * and one data object, with each nested type mirroring one branch of the payload. The response
 * fields have no setters, so values arrive only by writing the private fields directly. The
 * exceptions are the putError methods and three with-methods on Attributes. Most object-valued
 * getters substitute a new empty instance for null, so a chain such as
 * getData().getRelationships().getPolicy().getData().getId() needs no null checks. getErrors
 * rewrites the title and detail of recognized error codes before returning the list.
 */
package com.cyrilia.keygensh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestResponse {

    private String id;
    private String type;
    /**
     * Starts as an empty list so putError can append at once; if the field is ever null, getErrors
     * falls back to a new list instead.
     */
    private List<RestResponseErrors> errors = new ArrayList<>();

    private ResponseMeta meta;
    private ResponseData data;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored list itself, so entries a caller adds to it stay in this response. When
     * the field is null, the returned list is a new one and additions to it are lost. Each call
     * first runs pretifyErrors over the stored entries.
     */
    public List<RestResponseErrors> getErrors() {
        if (errors == null) {
            return new ArrayList<>();
        } else {
            pretifyErrors();
            return errors;
        }
    }

    /**
     * Replaces title and detail in place for three known codes and leaves every other entry
     * unchanged. Entries without a code are filtered out first, because a switch on a null String
     * throws NullPointerException. Running it again is harmless, since it writes the same text
     * each time. For example, an entry with code MACHINE_HEARTBEAT_DEAD reads as title Heartbeat
     * dead after every call.
     */
    private void pretifyErrors() {
        errors.stream().filter((e) -> e.getCode() != null).forEach((e) -> {
            switch (e.getCode()) {
                case "CHECKOUT_TTL_INVALID":
                    e.withDetail("The check-out time must be at least 1 hour and at most 1 year.").withTitle("Invalid check-out time");
                    break;
                case "MACHINE_LIMIT_EXCEEDED":
                    e.withDetail("Machine limit exceded").withTitle("Machine limit exceded");
                    break;
                case "MACHINE_HEARTBEAT_DEAD":
                    e.withDetail("The heartbeat of this machine is dead.").withTitle("Heartbeat dead");
                    break;
                default:
                    break;
            }
        });
    }

    /**
     * Appends the entry as given, without copying it; each overload returns this so calls can be
     * chained.
     */
    public RestResponse putError(RestResponseErrors error) {
        errors.add(error);
        return this;
    }

    /**
     * Builds an entry from the three parts. If the code matches a case in pretifyErrors, the given
     * title and detail are overwritten the next time getErrors runs.
     */
    public RestResponse putError(String title, String detail, String code) {
        RestResponseErrors error = new RestResponseErrors().withDetail(detail).withTitle(title).withCode(code);
        errors.add(error);
        return this;
    }

    /**
     * Leaves the code null, so pretifyErrors skips this entry and the given title and detail
     * survive.
     */
    public RestResponse putError(String title, String detail) {
        putError(title, detail, null);
        return this;
    }

    /**
     * The fallback instance is created on each call and never stored, so changes made to it do not
     * persist. Its code reads as empty, valid as false and nonce as 0.
     */
    public ResponseMeta getMeta() {
        if (meta == null) {
            return new ResponseMeta();
        } else {
            return meta;
        }
    }

    /**
     * As with getMeta, a missing data block yields a fresh empty object whose getters continue the
     * null-safe chain.
     */
    public ResponseData getData() {
        if (data == null) {
            return new ResponseData();
        } else {
            return data;
        }
    }

    /**
     * One error entry; the with-methods mutate and return the same instance, which is how
     * pretifyErrors rewrites entries in place.
     */
    public static class RestResponseErrors {

        private String title;
        private String detail;
        private String code;
        private Source source;

        public Source getSource() {
            return source;
        }

        public String getTitle() {
            return title;
        }

        public RestResponseErrors withTitle(String title) {
            this.title = title;
            return this;
        }

        public String getDetail() {
            return detail;
        }

        public RestResponseErrors withDetail(String detail) {
            this.detail = detail;
            return this;
        }

        public RestResponseErrors withCode(String code) {
            this.code = code;
            return this;
        }

        public String getCode() {
            return code;
        }

        @Override
        public String toString() {
            // Any absent part prints as the text null.
            return "Detail: " + detail + ", Code: " + code + ", Title: " + title;
        }
    }

    public static class Source {

        private String about;

        public String getAbout() {
            return about;
        }
    }

    /**
     * The single resource object; getAttributes and getRelationships never return null.
     */
    public static class ResponseData {

        private String id;
        private Attributes attributes;
        private String type;
        private Relationships relationships;

        public String getType() {
            return type;
        }

        public String getId() {
            return id;
        }

        /**
         * Returns def only when id is null; an empty id string is returned as is.
         */
        public String getIdOrDefault(String def) {
            if (id == null) {
                return def;
            }
            return id;
        }

        public Attributes getAttributes() {
            if (attributes == null) {
                return new Attributes();
            } else {
                return attributes;
            }
        }

        public Relationships getRelationships() {
            if (relationships == null) {
                return new Relationships();
            } else {
                return relationships;
            }
        }
    }

    /**
     * Resource attributes; the timestamps and expiry are kept as raw strings and never parsed
     * here.
     */
    public static class Attributes {

        private String fingerprint;
        private String platform;
        private String name;
        private String id;
        private String code;
        private String created;
        private String updated;
        private String expiry;
        private String status;
        /**
         * Primitive field, so a payload without it reads as false rather than absent.
         */
        private boolean requireHeartbeat;
        private String heartbeatStatus;
        /**
         * Primitive field, so a missing duration reads as 0.
         */
        private int heartbeatDuration;
        private String certificate;
        private String lastHeartbeat;
        private String nextHeartbeat;
        private Map<String, String> metadata;

        public String getStatus() {
            return status;
        }

        public String getId() {
            return id;
        }

        public String getCode() {
            return code;
        }

        public String getCreated() {
            return created;
        }

        public String getUpdated() {
            return updated;
        }

        public String getExpiry() {
            return expiry;
        }

        /**
         * def is used only for a null expiry, so a caller can choose a sentinel that no real
         * expiry value would match.
         */
        public String getExpiryOrDefault(String def) {
            if (expiry == null) {
                return def;
            }
            return expiry;
        }

        public boolean isRequireHeartbeat() {
            return requireHeartbeat;
        }

        public String getHeartbeatStatus() {
            return heartbeatStatus;
        }

        public int getHeartbeatDuration() {
            return heartbeatDuration;
        }

        public String getCertificate() {
            return certificate;
        }

        public String getLastHeartbeat() {
            return lastHeartbeat;
        }

        public String getNextHeartbeat() {
            return nextHeartbeat;
        }

        public String getFingerprint() {
            return fingerprint;
        }

        public String getPlatform() {
            return platform;
        }

        public String getName() {
            return name;
        }

        public String getNameOrDefault(String def) {
            if (name == null) {
                return def;
            }
            return name;
        }

        /**
         * These three with-methods are the only setters on Attributes, and each returns the same
         * instance for chaining.
         */
        public Attributes withFingerprint(String fingerprint) {
            this.fingerprint = fingerprint;
            return this;
        }

        public Attributes withPlatform(String platform) {
            this.platform = platform;
            return this;
        }

        public Attributes withName(String name) {
            this.name = name;
            return this;
        }

        /**
         * A missing map becomes a new empty HashMap that is not stored, so entries put into it are
         * lost; a present map is returned live.
         */
        public Map<String, String> getMetadata() {
            if (metadata == null) {
                return new HashMap<>();
            } else {
                return metadata;
            }
        }

        /**
         * Unlike getMetadata, this passes def through unchanged, and def may itself be null.
         */
        public Map<String, String> getMetadataOrDefault(Map<String, String> def) {
            if (metadata == null) {
                return def;
            } else {
                return metadata;
            }
        }
    }

    /**
     * Each getter returns a new empty Relationship when the link is absent, and its getData in
     * turn yields an empty RelationshipData.
     */
    public static class Relationships {

        private Relationship group;
        private Relationship product;
        private Relationship policy;

        public Relationship getGroup() {
            if (group == null) {
                return new Relationship();
            } else {
                return group;
            }
        }

        public Relationship getProduct() {
            if (product == null) {
                return new Relationship();
            } else {
                return product;
            }
        }

        public Relationship getPolicy() {
            if (policy == null) {
                return new Relationship();
            } else {
                return policy;
            }
        }
    }

    public static class Relationship {

        private RelationshipData data;

        public RelationshipData getData() {
            if (data == null) {
                return new RelationshipData();
            } else {
                return data;
            }
        }
    }

    public static class RelationshipData {

        private String code;
        private String id;

        public String getCode() {
            return code;
        }

        /**
         * Turns a null id into the empty string, whereas getIdOrDefault lets the caller pick the
         * fallback.
         */
        public String getId() {
            if (id == null) {
                return "";
            } else {
                return id;
            }
        }

        public String getIdOrDefault(String def) {
            if (id == null) {
                return def;
            } else {
                return id;
            }
        }
    }

    public static class ResponseMeta {

        private String id;
        private String ts;
        private boolean valid;
        private String detail;
        private String code;
        private int nonce;
        private RestValidateKey.RequestScope scope;

        public String getId() {
            return id;
        }

        public String getTs() {
            return ts;
        }

        public boolean isValid() {
            return valid;
        }

        public String getDetail() {
            return detail;
        }

        /**
         * Null becomes the empty string, so callers can compare or switch on the code without a
         * null check.
         */
        public String getCode() {
            if (code == null) {
                return "";
            } else {
                return code;
            }
        }

        public int getNonce() {
            return nonce;
        }

        /**
         * Falls back to a new scope that holds an empty fingerprint list and a null product.
         */
        public RestValidateKey.RequestScope getScope() {
            if (scope == null) {
                return new RestValidateKey.RequestScope();
            } else {
                return scope;
            }
        }
    }
}
