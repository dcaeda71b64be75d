/*
 * Stand-in for the Amazon Appstore SDK (served by no registry here): see PurchasingService.
 */
package com.amazon.device.iap.model;

import java.util.Map;

public final class ProductDataResponse {
    /**
     * SUCCESSFUL and FAILED stay first and second: their ordinals are sent as codes.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus requestStatus;
    private final Map<String, Product> productData;

    public ProductDataResponse(RequestStatus requestStatus, Map<String, Product> productData) {
        this.requestStatus = requestStatus;
        this.productData = productData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Map<String, Product> getProductData() {
        return productData;
    }
}
