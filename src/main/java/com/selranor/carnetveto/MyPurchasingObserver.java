package com.selranor.carnetveto;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;

/**
 * Amazon's purchasing observer for the premium screen: a successful purchase of the premium item
 * makes the user premium, anything else shows the error toast.
 */
public class MyPurchasingObserver extends BasePurchasingObserver {
	private final Premium premium;

	public MyPurchasingObserver(Premium premium) {
		super(premium);
		this.premium = premium;
	}

	@Override
	public void onPurchaseResponse(PurchaseResponse response) {
		if (response.getPurchaseRequestStatus() == PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL) {
			Receipt receipt = response.getReceipt();
			if ("com.selranor.carnetveto.premium".equals(receipt.getSku())) {
				premium.hasBecomingPremium(receipt.getPurchaseToken());
				return;
			}
		}
		premium.toast(premium.getString(R.string.Anerroroccured));
	}
}
