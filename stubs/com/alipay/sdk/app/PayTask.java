/*
 * Stand-in for the Alipay SDK's PayTask, which can't be had here (a payment service is not
 * rebuilt): only the members that AlipayInterface calls. It keeps the order it was given and
 * answers resultStatus 4000 (unpaid, a failure) unless a test's own call sets another status.
 */
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask
{
    static String answerStatus = "4000";
    static String lastOrder;

    public PayTask(Activity activity)
    {
    }

    /** For tests only: the resultStatus of later payments. */
    public static void setTestAnswer(String resultStatus)
    {
        answerStatus = resultStatus;
    }

    /** The last order handed to pay. */
    public static String lastOrder()
    {
        return lastOrder;
    }

    public String pay(String orderInfo)
    {
        lastOrder = orderInfo;
        // Answers at once; Alipay's own PayTask waits for the payment.
        return "resultStatus={" + answerStatus + "};memo={};result={" + orderInfo + "}";
    }
}
