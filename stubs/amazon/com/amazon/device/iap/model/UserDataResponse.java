/*
 * Stand-in for the Amazon Appstore SDK (served by no registry here): see PurchasingService.
 */
package com.amazon.device.iap.model;

public final class UserDataResponse {
    /**
     * SUCCESSFUL and FAILED stay first and second: their ordinals are sent as codes.
     */
    public enum RequestStatus {
        SUCCESSFUL,
        FAILED
    }

    private final RequestStatus requestStatus;
    private final UserData userData;

    public UserDataResponse(RequestStatus requestStatus, UserData userData) {
        this.requestStatus = requestStatus;
        this.userData = userData;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public UserData getUserData() {
        return userData;
    }
}
