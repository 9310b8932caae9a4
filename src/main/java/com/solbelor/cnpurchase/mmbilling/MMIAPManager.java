/*
 * Runs purchases through the MM purchase SDK. The constructor reads MMAPPID and MMAPPKEY from the
 * manifest metadata and sets them with 10-second timeouts. It then initializes the SDK with this
 * object as listener and loads the pay-code table. Pay places an order of quantity 1 for the
 * mapped id. onBillingFinish turns the status code into a success, failure or cancel call on the
 * controller.
 */
package com.solbelor.cnpurchase.mmbilling;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.solbelor.cnpurchase.CNPurchaseController;
import com.solbelor.cnpurchase.IAPPayment;

import java.util.HashMap;
import java.util.Map;

import mm.purchasesdk.OnPurchaseListener;
import mm.purchasesdk.Purchase;

public class MMIAPManager implements IAPPayment,OnPurchaseListener{

	public Purchase purchase;
	private Context context; 
	private CNPurchaseController mCNPurchaseController;

	
	private final String TAG="IAPListener";
	private static final String KEY_FILE="FTCNPurchaseMM.config";
	Map<String,String> PAYKEY;
	
	
    public MMIAPManager(Context context,CNPurchaseController controller)
    {
    	this.context=context;
    	mCNPurchaseController=controller;
        purchase = Purchase.getInstance();

//      读取AndroidManifest里面设置的MMAPPID和MMAPPKEY
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Object appIdObj = ai.metaData.get("MMAPPID");
            Object appKeyObj = ai.metaData.get("MMAPPKEY");
            // If either value is missing, the app info and timeouts are not set, but the init call
            // below still runs.
            if (appIdObj != null && appKeyObj != null ) {
                purchase.setAppInfo(appIdObj.toString(), appKeyObj.toString());
                purchase.setTimeout(10000, 10000);
            } else {
            	Log.e(TAG, "MM init error:MMAPPID OR MMAPPKEY MISSING");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Init failures are only printed, so construction goes on and the pay-code table is still
        // loaded.
        try {
            purchase.init(context, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        PAYKEY=CNPurchaseController.loadTelePurchaseCode(context, KEY_FILE);
    }
	

	

	/**
	 * The init result is not recorded, and Pay does not check it before ordering.
	 */
	public void onInitFinish(int code) {
	}

	public void onBillingFinish(int code, HashMap info) {
        if (mCNPurchaseController.showLog)Log.e(TAG, "billing finish, status code = " + code);

        String result = "订购结果：订购成功";
        // A null info map is reported as a cancel with a null code, before the status code is
        // looked at.
        if(info==null){
        	mCNPurchaseController.PayCancel(null);
        	return;
        }
        // The "Paycode" value from the SDK is looked up in PAYKEY, and that lookup result is what
        // each controller call below receives.
        String id=(String)info.get("Paycode");
        id=PAYKEY.get(id);
        // 此次交易的状态码：102、104、1001 为订购成功，其余按失败处理
        if (code != 102 && code != 104 && code != 1001) {
            mCNPurchaseController.PayFailed(id);
        } else if (info != null) {
        	if (mCNPurchaseController.showLog)Log.e(TAG, "paycode = " + info.get("Paycode")+" "+id);
            String paycode = (String) info.get("Paycode");
            // 判断paycode字段是否为空
            if (paycode != null && paycode.trim().length() != 0) {
                result += ",Paycode:" + paycode;
            }

            // 交易ID
            String tradeID = (String) info.get("TradeID");

            // 判断TradeID字段是否为空
            if (tradeID != null && tradeID.trim().length() != 0) {
                result += ",tradeid:" + tradeID;
            }
            mCNPurchaseController.PaySuccess(id);
        }
	}

	public void onQueryFinish(int code, HashMap info) {
		
	}

	public void onUnsubscribeFinish(int code) {
		
	}

	public void onBeforeApply() {
		
	}

	public void onAfterApply() {
		
	}

	public void onBeforeDownload() {
		
	}

	public void onAfterDownload() {
		
	}



	public void Pay(String payCode) {
		if(payCode!=null && payCode.length()>0){
			String id=PAYKEY.get(payCode);
			if(id!=null){
			    	// Orders one unit of the mapped id; a null or empty code, or one not in the
			    	// table, places no order.
			    	purchase.order(context, id, 1, "0", false, this);
			}
		}
	}



	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
