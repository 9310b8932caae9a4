/*
 * Stand-in for the MM purchase SDK's listener, which can't be had here: only the callbacks that the
 * Purchase stand-in makes.
 */
package mm.purchasesdk;

import java.util.HashMap;

public interface OnPurchaseListener
{
    void onInitFinish(int code);

    void onBillingFinish(int code, HashMap info);
}
