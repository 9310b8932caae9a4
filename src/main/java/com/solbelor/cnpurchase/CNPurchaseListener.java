package com.solbelor.cnpurchase;

import com.solbelor.cnpurchase.CNPurchaseController.TeleOperationPlatform;

/**
 * Implemented by the game: CNPurchaseController reports init and each payment's result here,
 * naming the game's own pay code.
 */
public interface CNPurchaseListener
{
    void OnInitComplete(TeleOperationPlatform platform);

    /**
     * The code may be null where a channel reports none, as the tests expect.
     */
    void OnPaySuccess(String code);

    void OnPayCancel(String code);

    void OnPayFailed(String code);
}
