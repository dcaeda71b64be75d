/*
 * Sends a purchase to Houston for validation in one of two forms. The first constructor posts
 * signature, receipt, price, user, public key and platform to validation. The second posts sku,
 * receipt, public key, signature, forwardedFor, metadata, user and platform to v2/validation. The
 * v2 flag is fixed by whichever constructor built the object, and it routes the result to the
 * matching listener.
 */
package com.calranor.orion.monetisationcore.houston;

import com.calranor.orion.monetisationcore.MonetisationEvents;

/**
 * Validates a purchase on Houston, which records it for the user.
 */
public class HoustonValidation extends HoustonRequest {
    private final MonetisationEvents monetisationEvents;
    /**
     * onResult reads this flag to choose between OnValidatePurchaseV2Listener and
     * OnValidatePurchaseListener.
     */
    private final boolean v2;

    public HoustonValidation(String signature, String originalJson, String price, String applicationUsername, String publicKey, MonetisationEvents monetisationEvents, String platform) {
        // originalJson is sent under the name receipt and applicationUsername under user, so the
        // server sees these names, not the parameter names.
        super("validation", "signature", signature, "receipt", originalJson, "price", price, "user", applicationUsername, "publicKey", publicKey, "platform", platform);
        this.monetisationEvents = monetisationEvents;
        this.v2 = false;
    }

    /**
     * The V2 validation, answered through OnValidatePurchaseV2Listener.
     */
    public HoustonValidation(String sku, String receipt, String publicKey, String signature, String forwardedFor, String metadata, String applicationUsername, MonetisationEvents monetisationEvents, String platform) {
        super("v2/validation", "sku", sku, "receipt", receipt, "publicKey", publicKey, "signature", signature, "forwardedFor", forwardedFor, "metadata", metadata, "user", applicationUsername, "platform", platform);
        this.monetisationEvents = monetisationEvents;
        this.v2 = true;
    }

    @Override
    protected void onResult(int responseCode, String debugMessage, String json) {
        if (v2) {
            monetisationEvents.OnValidatePurchaseV2Listener(responseCode, debugMessage, json);
        } else {
            monetisationEvents.OnValidatePurchaseListener(responseCode, debugMessage, json);
        }
    }
}
