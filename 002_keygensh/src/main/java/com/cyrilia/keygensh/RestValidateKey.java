/*
 * Builds the request body for key validation: Request holds a meta block with key, nonce and
 * scope, plus a data block with an id. Each part is assembled with chained with-methods that set
 * one field and return the same instance. RequestScope is also the type that ResponseMeta.getScope
 * returns, so the scope sent and the scope read back share one type.
 */
package com.cyrilia.keygensh;

import java.util.ArrayList;
import java.util.List;

public class RestValidateKey {

    public static class Request {

        private static Double nonce = null;
        private RequestMeta meta;
        private RequestData data;

        public RequestMeta getMeta() {
            return meta;
        }

        public RequestData getData() {
            return data;
        }

        public Request withMeta(RequestMeta meta) {
            this.meta = meta;
            return this;
        }

        public Request withData(RequestData data) {
            this.data = data;
            return this;
        }
    }

    public static class RequestData {

        private String id;

        public String getId() {
            return id;
        }

        public RequestData withId(String id) {
            this.id = id;
            return this;
        }
    }

    public static class RequestMeta {

        private String key;
        /**
         * An int that stays 0 unless withNonce is called.
         */
        private int nonce;
        private RequestScope scope;

        public String getKey() {
            return key;
        }

        public RequestMeta withKey(String key) {
            this.key = key;
            return this;
        }

        public int getNonce() {
            return nonce;
        }

        public RequestMeta withNonce(int nonce) {
            this.nonce = nonce;
            return this;
        }

        public RequestScope getScope() {
            return scope;
        }

        public RequestMeta withScope(RequestScope scope) {
            this.scope = scope;
            return this;
        }
    }

    public static class RequestScope {

        /**
         * Starts as an empty list, so addFingerprint works without calling addFingerprints first.
         */
        private List<String> fingerprints = new ArrayList<>();
        private String product;

        public List<String> getFingerprints() {
            return fingerprints;
        }

        /**
         * Replaces the list with the caller's list rather than appending, and keeps that same
         * reference. Later addFingerprint calls therefore add to the caller's list, and a list
         * that cannot be modified makes them throw UnsupportedOperationException.
         */
        public RequestScope addFingerprints(List<String> fingerprint) {
            this.fingerprints = fingerprint;
            return this;
        }

        public RequestScope addFingerprint(String fingerprint) {
            this.fingerprints.add(fingerprint);
            return this;
        }

        public String getProduct() {
            return product;
        }

        public RequestScope withProduct(String product) {
            this.product = product;
            return this;
        }
    }
}
