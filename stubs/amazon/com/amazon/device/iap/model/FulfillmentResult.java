/*
 * Stand-in for the Amazon Appstore SDK (served by no registry here): see PurchasingService.
 */
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED,
    UNAVAILABLE
}
