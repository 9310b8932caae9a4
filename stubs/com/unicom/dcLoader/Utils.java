/*
 * Stand-in for the Unicom payment SDK, which can't be had here (a billing service is not rebuilt):
 * only the members that FtgameApplication and UNICOMIAPManager call. Every payment calls back with
 * the code it was given, unpaid (flag 2, a failure) unless a test's own call sets another flag.
 */
package com.unicom.dcLoader;

import android.content.Context;

public class Utils
{
    public interface UnipayPayResultListener
    {
        void PayResult(String payCode, int flag, String desc);
    }

    static final Utils instance = new Utils();
    static int answerFlag = 2;

    Context sdkContext;

    public static Utils getInstances()
    {
        return instance;
    }

    /** For tests only: the flag of later payments. */
    public static void setTestAnswer(int flag)
    {
        answerFlag = flag;
    }

    /** Whether the application initialised the SDK. */
    public boolean isInitialised()
    {
        return sdkContext != null;
    }

    public void initSDK(Context context, int mode)
    {
        sdkContext = context;
    }

    public void pay(Context context, String payCode, UnipayPayResultListener listener)
    {
        listener.PayResult(payCode, answerFlag, "stand-in");
    }
}
