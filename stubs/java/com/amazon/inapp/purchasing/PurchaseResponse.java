// Stand-in for Amazon's in-app purchasing com.amazon.inapp.purchasing.PurchaseResponse.
package com.amazon.inapp.purchasing;

public class PurchaseResponse {
    /**
     * Amazon's enum also has INVALID_SKU and ALREADY_ENTITLED; this stub lacks them.
     */
    public enum PurchaseRequestStatus { SUCCESSFUL, FAILED }

    private final PurchaseRequestStatus status;
    private final Receipt receipt;

    public PurchaseResponse(PurchaseRequestStatus status, Receipt receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    public PurchaseRequestStatus getPurchaseRequestStatus() {
        return status;
    }

    public Receipt getReceipt() {
        return receipt;
    }
}
