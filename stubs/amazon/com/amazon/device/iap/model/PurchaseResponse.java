/*
 * Stand-in for the Amazon Appstore SDK (served by no registry here): see PurchasingService.
 */
package com.amazon.device.iap.model;

public final class PurchaseResponse {
    /**
     * SUCCESSFUL and FAILED stay first and second: their ordinals are sent as codes.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus requestStatus;
    private final Receipt receipt;
    private final UserData userData;

    public PurchaseResponse(RequestStatus requestStatus, Receipt receipt, UserData userData) {
        this.requestStatus = requestStatus;
        this.receipt = receipt;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Receipt getReceipt() {
        return receipt;
    }

    public UserData getUserData() {
        return userData;
    }
}
