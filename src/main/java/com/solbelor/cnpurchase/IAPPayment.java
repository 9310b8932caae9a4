package com.solbelor.cnpurchase;

import android.content.Intent;

/**
 * A carrier billing channel that CNPurchaseController pays through.
 */
public interface IAPPayment
{
    /**
     * Starts a payment; the controller reports its outcome to CNPurchaseListener.
     */
    void Pay(String payCode);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
