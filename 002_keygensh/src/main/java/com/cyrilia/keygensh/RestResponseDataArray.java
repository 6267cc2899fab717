/*
 * Models a response whose data block is a list of resource objects, alongside the same top-level
 * id, type, errors and meta as the single-resource form. The nested types here are separate copies
 * of those in RestResponse, so instances of one cannot be passed where the other is expected. In
 * this copy, Relationships carries a processes link in place of policy. Object-valued getters
 * answer null with new empty objects, and getData returns an empty list when the array is absent,
 * so a loop over it runs zero times. getErrors rewrites known error codes into readable title and
 * detail text before returning the list.
 */
package com.cyrilia.keygensh;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestResponseDataArray {

    private String id;
    private String type;
    /**
     * Initialized so putError never needs its own null check in the normal case.
     */
    private List<RestResponseErrors> errors = new ArrayList<>();

    private ResponseMeta meta;
    /**
     * May be null when the payload carries no array; read it through getData rather than directly.
     */
    private List<ResponseData> data;
 
    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    } 

    /**
     * The stored list is returned live after its known codes are rewritten in place. The null
     * branch hands back a detached list, and anything added to it is not kept.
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
     * Entries with a null code are dropped by the filter before the switch, which would otherwise
     * throw. Only three codes get new title and detail text; every other code keeps what it
     * arrived with. Repeated calls write identical strings, so calling getErrors twice gives the
     * same result.
     */
    private void pretifyErrors() {
        errors.stream().filter((e) -> e.getCode() != null).forEach((e) -> {
            switch (e.getCode()) {
                case "CHECKOUT_TTL_INVALID":
                    e.withDetail("The check-out time must be atleast 1 hour and at most 1 year.").withTitle("Invalid check-out time");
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
     * Adds the caller's entry by reference, so later changes to that entry show up in this
     * response.
     */
    public RestResponseDataArray putError(RestResponseErrors error) {
        errors.add(error);
        return this;
    }

    /**
     * If code is one of the three recognized values, the title and detail passed here are replaced
     * on the next getErrors call.
     */
    public RestResponseDataArray putError(String title, String detail, String code) {
        RestResponseErrors error = new RestResponseErrors().withDetail(detail).withTitle(title).withCode(code);
        errors.add(error);
        return this;
    }

    /**
     * Delegates with a null code, which keeps the entry out of pretifyErrors.
     */
    public RestResponseDataArray putError(String title, String detail) {
        putError(title, detail, null);
        return this;
    }

    /**
     * A new ResponseMeta is built on each call when none is stored, so two calls are not the same
     * object.
     */
    public ResponseMeta getMeta() {
        if (meta == null) {
            return new ResponseMeta();
        } else {
            return meta;
        }
    }

    /**
     * The empty fallback list is new on each call and unstored, so adding to it does not change
     * the response.
     */
    public List<ResponseData> getData() {
        if (data == null) {
            return new ArrayList<>();
        } else {
            return data;
        }
    }

    /**
     * Mutable error entry whose chained with-methods return the same instance.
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
            // Null parts appear as the text null.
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
     * One element of the data array, with null-safe access to attributes and relationships.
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
         * Only a null id triggers def; an empty string counts as present.
         */
        public String getIdOrDefault(String def) {
            if (id == null) {
                return def;
            }
            return id;
        }

        /**
         * Never returns null: an absent block becomes a new empty Attributes.
         */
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
     * Attributes of one array element; dates are plain strings with no parsing or validation here.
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
         * Absent in the payload means false, because the field is primitive.
         */
        private boolean requireHeartbeat;
        private String heartbeatStatus;
        /**
         * Absent in the payload means 0, because the field is primitive.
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
         * def is returned only for a null expiry, letting the caller choose the fallback.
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

        /**
         * def is returned only when name is null.
         */
        public String getNameOrDefault(String def) {
            if (name == null) {
                return def;
            }
            return name;
        }

        /**
         * Chained setters; each writes one field and returns the same instance.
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
         * The empty HashMap handed back for a missing map is not kept, so puts into it vanish.
         */
        public Map<String, String> getMetadata() {
            if (metadata == null) {
                return new HashMap<>();
            } else {
                return metadata;
            }
        }

        /**
         * Passes def back unchanged, even when it is null.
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
     * Links to related resources; this copy has a processes link where the single-resource form
     * has policy.
     */
    public static class Relationships {

        private Relationship group;
        private Relationship product;
        private Relationship processes;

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

        /**
         * Same fallback as the other links: a new empty Relationship when processes is absent.
         */
        public Relationship getProcesses() {
            if (processes == null) {
                return new Relationship();
            } else {
                return processes;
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

    /**
     * The target of one link, holding its code and id.
     */
    public static class RelationshipData {

        private String code;
        private String id;

        public String getCode() {
            return code;
        }

        /**
         * Never returns null: a missing id reads as the empty string.
         */
        public String getId() {
            if (id == null) {
                return "";
            } else {
                return id;
            }
        }

        /**
         * Lets the caller choose what a missing id becomes, instead of the empty string.
         */
        public String getIdOrDefault(String def) {
            if (id == null) {
                return def;
            } else {
                return id;
            }
        }
    }

    /**
     * Meta block; its getters default as in RestResponse, giving an empty code and an empty scope.
     */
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
         * Null maps to the empty string, so string comparisons on the code cannot throw.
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
         * A missing scope becomes a new RequestScope with no fingerprints and a null product.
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
