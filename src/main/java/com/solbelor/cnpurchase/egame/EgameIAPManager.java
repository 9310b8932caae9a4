/*
 * Sends purchases through the EgamePay SDK and passes its listener callbacks on to the shared
 * controller. The constructor initializes the SDK and loads a pay-code table. Pay maps a game pay
 * code to an alias and sends it under "toolsAlias". Each callback reads that same entry back from
 * the map it receives, to pick the code it reports.
 */
package com.solbelor.cnpurchase.egame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.egame.terminal.paysdk.EgamePay;
import cn.egame.terminal.paysdk.EgamePayListener;

import com.solbelor.cnpurchase.CNPurchaseController;
import com.solbelor.cnpurchase.IAPPayment;

import java.util.HashMap;
import java.util.Map;

public class EgameIAPManager implements EgamePayListener,IAPPayment{
	
	private final String TAG="EgameIAPManager";
	private static final String KEY_FILE="FTCNPurchaseEgame.config";
	CNPurchaseController mCNPurchaseController ;
	Activity activity;
	Map<String,String> PAYKEY;
	public EgameIAPManager(Activity activity,CNPurchaseController controller){
		this.activity=activity;
		this.mCNPurchaseController=controller; 
		EgamePay.init(activity);
		
		PAYKEY=CNPurchaseController.loadTelePurchaseCode(activity, KEY_FILE);
	}
	
	public void Pay(String paycode) {
		// A null or empty code, or a code with no table entry, starts no payment.
		if(paycode!=null && paycode.length()>0){
			String paykey=PAYKEY.get(paycode);
			if(paykey!=null){
				HashMap<String, String> payInfoMap = new HashMap<String, String>();
				// The callbacks below read this same "toolsAlias" key from the map the SDK hands
				// them.
				payInfoMap.put("toolsAlias", paykey);
				EgamePay.pay(activity, payInfoMap, this);
				if(mCNPurchaseController.showLog)Log.e(TAG, "EGAME PAY:"+paycode+"|||"+paykey);
			}
		}
	}

	
	public void payCancel(Map<String, String> payInfoMap) {
		// The reported code is the PAYKEY entry for the returned alias, or null when there is
		// none.
		String paycode=PAYKEY.get(payInfoMap.get("toolsAlias"));
		mCNPurchaseController.PayCancel(paycode);
		if(mCNPurchaseController.showLog)Log.e(TAG, "EGAME payCancel:"+payInfoMap);
	}

	public void payFailed(Map<String, String> payInfoMap, int errorCode) {
		String paycode=PAYKEY.get(payInfoMap.get("toolsAlias"));
		mCNPurchaseController.PayFailed(paycode);
		if(mCNPurchaseController.showLog)Log.e(TAG, "EGAME payFailed:"+payInfoMap+"|||"+errorCode);
	}

	
	public void paySuccess(Map<String, String> payInfoMap) {
		if(mCNPurchaseController.showLog)Log.e(TAG, "EGAME PAY:"+payInfoMap);
		String payCode=PAYKEY.get(payInfoMap.get("toolsAlias"));
		mCNPurchaseController.PaySuccess(payCode);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
