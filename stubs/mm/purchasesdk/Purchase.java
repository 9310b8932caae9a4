/*
 * Stand-in for the MM purchase SDK, which can't be had here (a billing service is not rebuilt):
 * only the members that MMIAPManager calls. Every order calls back with the Paycode it was given and
 * a fresh TradeID, unpaid (a failure) unless a test's own call sets another answer.
 */
package mm.purchasesdk;

import android.content.Context;

import java.util.HashMap;
import java.util.UUID;

public class Purchase
{
    static final int UNPAID = 0;
    static final int INIT_OK = 100;

    static Purchase instance;
    static int answerCode = UNPAID;
    static boolean answerWithoutInfo;

    public static Purchase getInstance()
    {
        if (instance == null)
        {
            instance = new Purchase();
        }
        return instance;
    }

    /** For tests only: the status code, and whether the info map is left out, of later orders. */
    public static void setTestAnswer(int code, boolean withoutInfo)
    {
        answerCode = code;
        answerWithoutInfo = withoutInfo;
    }

    public void setAppInfo(String appId, String appKey)
    {
    }

    public void setTimeout(int connectTimeout, int readTimeout)
    {
    }

    public void init(Context context, OnPurchaseListener listener)
    {
        listener.onInitFinish(INIT_OK);
    }

    public void order(Context context, String paycode, int quantity, String data, boolean repeated,
            OnPurchaseListener listener)
    {
        HashMap<String, String> info = new HashMap<String, String>();
        info.put("Paycode", paycode);
        info.put("TradeID", UUID.randomUUID().toString());
        listener.onBillingFinish(answerCode, answerWithoutInfo ? null : info);
    }
}
