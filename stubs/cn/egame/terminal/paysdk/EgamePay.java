/*
 * Stand-in for the Egame payment SDK, which can't be had here (a billing service is not rebuilt):
 * only the members that EgameIAPManager calls. Every payment calls back with the map it was given,
 * unpaid (payFailed) unless a test's own call sets another answer.
 */
package cn.egame.terminal.paysdk;

import android.app.Activity;

import java.util.Map;

public class EgamePay
{
    public static final int FAILED = 0;
    public static final int PAID = 1;
    public static final int CANCELLED = 2;

    static int answer = FAILED;

    /** For tests only: the answer of later payments. */
    public static void setTestAnswer(int answer)
    {
        EgamePay.answer = answer;
    }

    public static void init(Activity activity)
    {
    }

    public static void pay(Activity activity, Map<String, String> payInfoMap,
            EgamePayListener listener)
    {
        if (answer == PAID)
        {
            listener.paySuccess(payInfoMap);
        }
        else if (answer == CANCELLED)
        {
            listener.payCancel(payInfoMap);
        }
        else
        {
            listener.payFailed(payInfoMap, -1);
        }
    }
}
