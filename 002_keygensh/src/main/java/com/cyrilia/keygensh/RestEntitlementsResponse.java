package com.cyrilia.keygensh;

import com.cyrilia.keygensh.RestResponse.ResponseData;

import java.util.ArrayList;
import java.util.List;

/**
 * Reply of the entitlements request: a list of resources of type "entitlements" whose attributes
 * carry the entitlement name.
 */
public class RestEntitlementsResponse {

    /**
     * Filled by Gson from the data array of the reply.
     */
    private List<ResponseData> data;

    /**
     * An absent list reads as empty.
     */
    public List<ResponseData> getEntitlements() {
        if (data == null) {
            // A fresh list on each call and not stored, so additions to it are lost.
            return new ArrayList<>();
        }
        return data;
    }
}
