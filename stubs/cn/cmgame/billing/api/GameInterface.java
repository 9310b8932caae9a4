/*
 * Stand-in for the China Mobile game billing SDK, which can't be had here (a billing service is not
 * rebuilt): only the members that CmgameIAPManager calls. Every billing calls back with the billing
 * index it was given, unpaid (2, a failure) unless a test's own call sets another result code.
 */
package cn.cmgame.billing.api;

import android.app.Activity;

public class GameInterface
{
    public interface IPayCallback
    {
        void onResult(int resultCode, String billingIndex, Object extra);
    }

    static int answerCode = 2;

    /** For tests only: the result code of later billings. */
    public static void setTestAnswer(int resultCode)
    {
        answerCode = resultCode;
    }

    public static void initializeApp(Activity activity)
    {
    }

    public static void doBilling(Activity activity, boolean repeated, boolean useSms,
            String billingIndex, String cpParam, IPayCallback callback)
    {
        callback.onResult(answerCode, billingIndex, null);
    }
}
