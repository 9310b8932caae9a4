/*
 * Singleton that picks one carrier in-app billing backend and an optional Alipay path, then
 * forwards payments and results to them. init first reads a tab-separated asset config. For a
 * fixed ClientTeleOpMode it builds the matching IAPPayment at once and calls OnInitComplete before
 * returning. For JOIN it reads SIM identifiers and loads cached server flags. A worker thread then
 * fetches fresh flags, and the UI thread picks a backend from the IMSI and reports OnInitComplete
 * later. teleOperationPay and onActivityResult delegate to the chosen IAPPayment, and the Pay*
 * methods relay outcomes to the listener, which must be set before init to hear the fixed-mode
 * OnInitComplete.
 */
package com.solbelor.cnpurchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.solbelor.cnpurchase.alipaybiling.AlipayInterface;
import com.solbelor.cnpurchase.cmgame.CmgameIAPManager;
import com.solbelor.cnpurchase.egame.EgameIAPManager;
import com.solbelor.cnpurchase.mmbilling.MMIAPManager;
import com.solbelor.cnpurchase.unicombilling.UNICOMIAPManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class CNPurchaseController
{
    /**
     * Carrier detected from the IMSI; stays NONE unless the JOIN path matches one of the prefixes
     * checked in initTeleIAPManager.
     */
    public static enum TeleOperation
    {
        NONE, ChinaMobile, ChinaUnicom, ChinaTeleCom
    }

    /**
     * Backend actually chosen and passed to OnInitComplete; NONE when no branch picked one.
     */
    public static enum TeleOperationPlatform
    {
        NONE, MM, CM, UNICOM, EGAME, CTE
    }

    /**
     * Mode read from the config key ClientTeleOpMode. JOIN chooses at runtime from the SIM, while
     * NONE and CTE have no branch in init, so they leave iAPPayment null and report NONE.
     */
    public static enum TargetTeleOperationPlatform
    {
        NONE, MM, CM, UNICOM, EGAME, CTE, JOIN
    }

    static final String TAG = "CNPURCHASE";
    /**
     * Asset read by initCompileCNPurchaseSetting, one key<TAB>value pair per line.
     */
    static final String CompileSettingFile = "FTCNPurchase.config";

    /**
     * Base endpoint queried only in JOIN mode; the package name and any non-empty SIM identifiers
     * are appended as query parameters.
     */
    static final String SERVER_ADDR = "http://config.example:8082/q";

    /**
     * Lazily created instance; getInstance creates and reads it under the class lock.
     */
    static CNPurchaseController mCNPurchaseController;

    CNPurchaseListener mCNPurchaseListener;

    TeleOperation teleOperation;
    TeleOperationPlatform teleOperationPlatform;
    TargetTeleOperationPlatform targetTeleOperationPlatform;

    String phoneNum;
    String imsi;
    String imei;
    String iccid;

    /**
     * Set by init and used for assets, preferences and runOnUiThread, so init must run before any
     * other instance method.
     */
    Activity activity;

    /**
     * Active backend; null until init or the JOIN step picks one, and while null teleOperationPay
     * and onActivityResult do nothing.
     */
    IAPPayment iAPPayment;
    AlipayInterface alipayInterface;

    /**
     * Local switches from the config asset; a key missing from the file leaves its field null.
     */
    public Boolean isUnicomAviliable;
    public Boolean isMMAviliable;
    public Boolean isCMAviliable;
    public Boolean isEgameAviliable;
    public Boolean isCTEAviliable;
    public Boolean isAlipayAviliable;

    /**
     * Remote switches seeded from preferences (default true) and overwritten from the server reply
     * on the worker thread, before initTeleIAPManager reads them on the UI thread.
     */
    public Boolean isServerUnicomAviliable;
    public Boolean isServerMMAviliable;
    public Boolean isServerCMAviliable;
    public Boolean isServerEgameAviliable;
    public Boolean isServerCTEAviliable;

    public Boolean showLog;
    public Boolean isHorizontal;

    private CNPurchaseController()
    {

    }

    /**
     * The lock makes concurrent first calls share one instance instead of each creating its own.
     */
    public static CNPurchaseController getInstance()
    {
        synchronized (CNPurchaseController.class)
        {
            if (CNPurchaseController.mCNPurchaseController == null)
            {
                CNPurchaseController.mCNPurchaseController = new CNPurchaseController();

            }
            return CNPurchaseController.mCNPurchaseController;
        }

    }

    public void init(Activity activity)
    {
        this.activity = activity;
        teleOperationPlatform = TeleOperationPlatform.NONE;
        teleOperation = TeleOperation.NONE;
        // Must run before the checks below, since they read targetTeleOperationPlatform and the
        // flags it sets.
        initCompileCNPurchaseSetting();
        if (isAlipayAviliable)
        {
            alipayInterface = new AlipayInterface(activity, this);
        }
        // Only JOIN needs the SIM identifiers: imsi drives the backend choice and the others
        // become server query parameters.
        if (targetTeleOperationPlatform == TargetTeleOperationPlatform.JOIN)
        {

            TelephonyManager phoneMgr = (TelephonyManager) activity
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (phoneMgr != null)
            {
                phoneNum = phoneMgr.getLine1Number();
                imsi = phoneMgr.getSubscriberId();
                imei = phoneMgr.getDeviceId();
                iccid = phoneMgr.getSimSerialNumber();
            }
            // Returns at once after starting a thread, so for JOIN OnInitComplete comes later from
            // initTeleIAPManager, which is why the callback below skips JOIN.
            updateCNPurchaseSetting();
        }
        else
            if (targetTeleOperationPlatform == TargetTeleOperationPlatform.MM)
            {
                iAPPayment = new MMIAPManager(activity, this);
                teleOperationPlatform = TeleOperationPlatform.MM;
            }
            else
                if (targetTeleOperationPlatform == TargetTeleOperationPlatform.CM)
                {
                    iAPPayment = new CmgameIAPManager(activity, this);
                    teleOperationPlatform = TeleOperationPlatform.CM;
                }
                else
                    if (targetTeleOperationPlatform == TargetTeleOperationPlatform.UNICOM)
                    {
                        iAPPayment = new UNICOMIAPManager(activity, this);
                        teleOperationPlatform = TeleOperationPlatform.UNICOM;
                    }
                    else
                        if (targetTeleOperationPlatform == TargetTeleOperationPlatform.EGAME)
                        {
                            iAPPayment = new EgameIAPManager(activity, this);
                            teleOperationPlatform = TeleOperationPlatform.EGAME;
                        }
        // Fixed modes finish synchronously, so the listener hears the result before init returns.
        if (targetTeleOperationPlatform != TargetTeleOperationPlatform.JOIN)
        {
            if (mCNPurchaseListener != null)
            {
                mCNPurchaseListener.OnInitComplete(teleOperationPlatform);
            }
        }
        if (showLog)
        {
            Log.e(TAG, "END init");
        }

    }

    /**
     * Splits each line on one tab and matches exact keys; unknown keys are ignored and a later
     * duplicate key wins. For example "ClientTeleOpMode\tJOIN" sets JOIN and "showLog\ttrue" sets
     * showLog. Any Boolean value other than "true" (case-insensitive) gives false. An unknown mode
     * name makes valueOf throw; the catch below prints it and reading stops there.
     */
    private void initCompileCNPurchaseSetting()
    {
        try
        {
            InputStreamReader inputReader = new InputStreamReader(
                    activity.getAssets().open(CompileSettingFile));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            String[] strLines = null;

            while ((line = bufReader.readLine()) != null)
            {
                strLines = line.split("\t");

                // Trailing empty parts are dropped by split, so an empty line or "key\t" gives
                // length 1. Either stops parsing, keeping only the keys read before it.
                if (strLines.length != 2)
                {
                    Log.e(TAG, CompileSettingFile + " format error:" + line);
                    return;
                }
                if (strLines[0].equals("ClientTeleOpMode"))
                {
                    targetTeleOperationPlatform = TargetTeleOperationPlatform.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isUnicomAviliable"))
                {
                    isUnicomAviliable = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isMMAviliable"))
                {
                    isMMAviliable = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isCMAviliable"))
                {
                    isCMAviliable = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isEgameAviliable"))
                {
                    isEgameAviliable = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isCTEAviliable"))
                {
                    isCTEAviliable = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isAlipayAviliable"))
                {
                    isAlipayAviliable = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("showLog"))
                {
                    showLog = Boolean.valueOf(strLines[1]);
                }
                if (strLines[0].equals("isHorizontal"))
                {
                    isHorizontal = Boolean.valueOf(strLines[1]);
                }
            }
            if (showLog)
            {
                Log.e(TAG, "targetTeleOperationPlatform:" + targetTeleOperationPlatform);
                Log.e(TAG, "isUnicomAviliable:" + isUnicomAviliable);
                Log.e(TAG, "isMMAviliable:" + isMMAviliable);
                Log.e(TAG, "isCMAviliable:" + isCMAviliable);
                Log.e(TAG, "isEgameAviliable:" + isEgameAviliable);
                Log.e(TAG, "isCTEAviliable:" + isCTEAviliable);
                Log.e(TAG, "isAlipayAviliable" + isAlipayAviliable);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Builds a lookup from a tab-separated asset. Each pair goes in both directions, so
     * "item1\tcode1" maps item1 to code1 and code1 to item1. A later line sharing a string with an
     * earlier one overwrites that entry. Returns null on the first malformed line or on an
     * IOException, never a partial map.
     */
    public static Map<String, String> loadTelePurchaseCode(Context context, String configFile)
    {

        try
        {
            InputStreamReader inputReader = new InputStreamReader(context.getAssets().open(
                    configFile));
            BufferedReader bufReader = new BufferedReader(inputReader);
            Map<String, String> telePurchaseMap = new HashMap<String, String>();
            String line = "";
            String[] strLines = null;
            while ((line = bufReader.readLine()) != null)
            {
                strLines = line.split("\t");
                if (strLines.length != 2)
                {
                    Log.e(TAG, configFile + " format error:" + line);
                    return null;
                }
                // map both ways so either column can be looked up
                telePurchaseMap.put(strLines[0], strLines[1]);
                telePurchaseMap.put(strLines[1], strLines[0]);
            }
            return telePurchaseMap;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Default true means a first run with nothing cached treats every server flag as enabled. The
     * cached values stand unless the worker thread replaces them.
     */
    private void updateCNPurchaseSetting()
    {
        isServerUnicomAviliable = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("unicom", true);
        isServerMMAviliable = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("mm", true);
        isServerCMAviliable = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("cm", true);
        isServerEgameAviliable = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("egame", true);
        isServerCTEAviliable = activity.getPreferences(Context.MODE_PRIVATE).getBoolean("cte", true);

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                obtainSettingFromServer();
            }
        }).start();
    }

    /**
     * Runs on the worker thread. It builds the query from the package name plus any non-empty
     * number, ICCID and IMEI, sends it only when at least one identifier was added, and parses the
     * reply as comma-separated items. Each item sets every platform flag whose name it contains,
     * to true if the item also contains "true". Example: "mm:false,cm:true" sets MM false and CM
     * true and leaves the rest cached. initTeleIAPManager is scheduled on the UI thread afterwards
     * even when the request throws.
     */
    void obtainSettingFromServer()
    {
        try
        {
            String addr = SERVER_ADDR + "?pkg=" + activity.getPackageName();
            Boolean isAddedParam = false;
            if (phoneNum != null && phoneNum.length() > 0)
            {
                isAddedParam = true;
                addr += "&&num=" + phoneNum;
            }
            if (iccid != null && iccid.length() > 0)
            {
                isAddedParam = true;
                addr += "&&iccid=" + iccid;
            }
            if (imei != null && imei.length() > 0)
            {
                isAddedParam = true;
                addr += "&&imei=" + imei;
            }
            if (showLog)
            {
                Log.e(TAG, "addr:" + addr);
            }
            // With no identifiers, no request is made and preferences are not rewritten, so the
            // seeded values stay in effect.
            if (isAddedParam)
            {
                URL url = new URL(addr);
                String result = executeHttpGet(url);
                // executeHttpGet returns null on failure; then every flag keeps its cached value,
                // and those values are written back unchanged below.
                if (result != null && result.length() > 0)
                {
                    String[] strs = result.split(",");
                    if (strs != null)
                    {
                        for (int i = 0; i < strs.length; ++i)
                        {
                            // Matching is by substring, not by exact key, so one item can update
                            // more than one flag.
                            if (strs[i].contains("unicom"))
                            {
                                if (strs[i].contains("true"))
                                {
                                    isServerUnicomAviliable = true;
                                }
                                else
                                {
                                    isServerUnicomAviliable = false;
                                }
                            }
                            if (strs[i].contains("mm"))
                            {
                                if (strs[i].contains("true"))
                                {
                                    isServerMMAviliable = true;
                                }
                                else
                                {
                                    isServerMMAviliable = false;
                                }
                            }
                            if (strs[i].contains("cm"))
                            {
                                if (strs[i].contains("true"))
                                {
                                    isServerCMAviliable = true;
                                }
                                else
                                {
                                    isServerCMAviliable = false;
                                }
                            }
                            if (strs[i].contains("egame"))
                            {
                                if (strs[i].contains("true"))
                                {
                                    isServerEgameAviliable = true;
                                }
                                else
                                {
                                    isServerEgameAviliable = false;
                                }
                            }
                            if (strs[i].contains("cte"))
                            {
                                if (strs[i].contains("true"))
                                {
                                    isServerCTEAviliable = true;
                                }
                                else
                                {
                                    isServerCTEAviliable = false;
                                }
                            }
                        }
                    }
                }
                if (showLog)
                {
                    Log.e(TAG, "result:" + result);
                }
                // Persisted so the next launch seeds updateCNPurchaseSetting with this reply.
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("unicom", isServerUnicomAviliable).commit();
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("mm", isServerMMAviliable).commit();
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("cm", isServerCMAviliable).commit();
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("egame", isServerEgameAviliable).commit();
                activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("cte", isServerCTEAviliable).commit();
            }
        }
        catch (Exception e)
        {

            e.printStackTrace();
        }
        // Queued after the server step, so the backend choice sees the updated server flags.
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    initTeleIAPManager();
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });

    }

    /**
     * For the mobile prefixes with isMMAviliable on, it picks MM if the server allows MM, else CM
     * if the server allows CM, else nothing. With isMMAviliable off it picks CM from the local
     * flag alone. Example: local MM on, server mm false, server cm true gives CmgameIAPManager and
     * CM. A null IMSI or any other prefix leaves NONE, and the listener is notified in every case.
     */
    private void initTeleIAPManager()
    {
        if (showLog)
        {
            Log.e(TAG, "initTeleIAPManager");
        }
        if (imsi != null)
        {
            // IMSI prefixes: 46000/46002/46007 China Mobile, 46001 China Unicom, 46003 China Telecom
            if (imsi.startsWith("46000") || imsi.startsWith("46002") || imsi.startsWith("46007"))
            {
                if (isMMAviliable)
                {
                    if (isServerMMAviliable)
                    {
                        iAPPayment = new MMIAPManager(activity, this);
                        teleOperationPlatform = TeleOperationPlatform.MM;
                    }
                    else
                        if (isServerCMAviliable)
                        {
                            iAPPayment = new CmgameIAPManager(activity, this);
                            teleOperationPlatform = TeleOperationPlatform.CM;
                        }
                }
                else
                    if (isCMAviliable)
                    {
                        iAPPayment = new CmgameIAPManager(activity, this);
                        teleOperationPlatform = TeleOperationPlatform.CM;
                    }

                // Set even when neither MM nor CM produced a backend.
                teleOperation = TeleOperation.ChinaMobile;
                if (showLog)
                {
                    Log.e(TAG, "Init mm");
                }
            }
            else
                if (imsi.startsWith("46001"))
                {
                    if (isUnicomAviliable)
                    {
                        iAPPayment = new UNICOMIAPManager(activity, this);
                    }
                    // Reported as UNICOM even when isUnicomAviliable is false and iAPPayment stays
                    // null; the EGAME branch below does the same.
                    teleOperationPlatform = TeleOperationPlatform.UNICOM;
                    teleOperation = TeleOperation.ChinaUnicom;
                    if (showLog)
                    {
                        Log.e(TAG, "Init unicom");
                    }
                }
                else
                    if (imsi.startsWith("46003"))
                    {
                        if (isEgameAviliable)
                        {
                            iAPPayment = new EgameIAPManager(activity, this);
                        }
                        teleOperationPlatform = TeleOperationPlatform.EGAME;
                        teleOperation = TeleOperation.ChinaTeleCom;
                        if (showLog)
                        {
                            Log.e(TAG, "Init egame");
                        }

                    }
        }
        if (mCNPurchaseListener != null)
        {
            mCNPurchaseListener.OnInitComplete(teleOperationPlatform);
        }
    }

    /**
     * Reads the whole body and joins the lines with no separator, so "a\nb" comes back as "ab".
     * Any exception, including the 5-second read timeout, yields null. The finally block
     * disconnects and closes the reader on both paths.
     */
    public String executeHttpGet(URL u)
    {
        HttpURLConnection connection = null;
        InputStreamReader isr = null;
        String sTotalString = null;

        try
        {
            connection = (HttpURLConnection) u.openConnection();
            connection.setReadTimeout(5000);
            isr = new InputStreamReader(connection.getInputStream());
            BufferedReader reader = new BufferedReader(isr);
            StringBuffer buffer = new StringBuffer();
            String sReponseLines = null;

            while ((sReponseLines = reader.readLine()) != null)
                buffer.append(sReponseLines);

            sTotalString = buffer.toString();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (connection != null)
                connection.disconnect();

            if (isr != null)
                try
                {
                    isr.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                finally
                {
                    isr = null;
                }
        }

        return sTotalString;
    }

    public TeleOperation currentTeleOperation()
    {
        return teleOperation;
    }

    public TeleOperationPlatform currentTeleOperationPlatform()
    {
        return teleOperationPlatform;
    }

    /**
     * Posts to the UI thread and returns before Pay runs. It does nothing when no backend was
     * chosen, and a Pay exception is printed, not passed to the caller.
     */
    public void teleOperationPay(final String code)
    {
        activity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    if (iAPPayment != null)
                    {
                        iAPPayment.Pay(code);
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Forwards the result to the backend unchanged; ignored when no backend was chosen.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (iAPPayment != null)
        {
            iAPPayment.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Calls the Alipay interface on the caller's thread, unlike teleOperationPay; alipayInterface
     * is created in init only when isAlipayAviliable is true.
     */
    public void alipay(final String code)
    {

        alipayInterface.pay(code);
    }

    /**
     * No effect unless init created the Alipay interface, so call it after init.
     */
    public void setAlipayNotifyURL(String url)
    {
        if (alipayInterface != null)
        {
            alipayInterface.setNoticeUrl(url);
        }
    }

    /**
     * Register before init: the fixed-mode OnInitComplete fires during init itself.
     */
    public void setCNPurchaseListener(CNPurchaseListener listener)
    {
        mCNPurchaseListener = listener;
    }

    /**
     * PaySuccess, PayCancel and PayFailed pass the order text to the listener, and the result is
     * dropped when none is registered.
     */
    public void PaySuccess(String orderInfo)
    {
        if (mCNPurchaseListener != null)
        {
            mCNPurchaseListener.OnPaySuccess(orderInfo);
        }
    }

    public void PayCancel(String orderInfo)
    {
        if (mCNPurchaseListener != null)
        {
            mCNPurchaseListener.OnPayCancel(orderInfo);
        }
    }

    public void PayFailed(String orderInfo)
    {
        if (mCNPurchaseListener != null)
        {
            mCNPurchaseListener.OnPayFailed(orderInfo);
        }
    }
}
