package com.cyrilia.keygensh;

import com.cyrilia.keygensh.RestResponse.Attributes;
import com.cyrilia.keygensh.RestResponse.ResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Decrypted content of an offline license (machine) file, read with Gson: the machine in data, the
 * issue and expiry times in meta and the license, group and entitlements in included.
 */
public class RestOfflineLicense {

    /**
     * Missing parts read as empty objects, not null, so callers can chain the getters. Those empty
     * objects are new on each call and not stored.
     */
    public static class Payload {

        private Meta meta;
        private ResponseData data;
        private List<Included> included;

        public Meta getMeta() {
            if (meta == null) {
                return new Meta();
            }
            return meta;
        }

        public ResponseData getData() {
            if (data == null) {
                return new ResponseData();
            }
            return data;
        }

        public List<Included> getIncluded() {
            if (included == null) {
                return new ArrayList<>();
            }
            return included;
        }
    }

    public static class Meta {

        /**
         * Kept as the text from the file and not parsed here.
         */
        private String issued;
        private String expiry;

        public String getIssued() {
            return issued;
        }

        public String getExpiry() {
            return expiry;
        }

        /**
         * Only a null expiry gives def; an empty text is returned as it is.
         */
        public String getExpiryOrDefault(final String def) {
            if (expiry == null) {
                return def;
            }
            return expiry;
        }
    }

    /**
     * One related resource (license, group, entitlement ...) that the file carries.
     */
    public static class Included {

        /**
         * Null when the file gives no id.
         */
        private String id;
        private String type;
        private Attributes attributes;

        public String getId() {
            return id;
        }

        /**
         * Never null, so the type filters of the callers need no check.
         */
        public String getType() {
            if (type == null) {
                return "";
            }
            return type;
        }

        public Attributes getAttributes() {
            if (attributes == null) {
                return new Attributes();
            }
            return attributes;
        }
    }
}
