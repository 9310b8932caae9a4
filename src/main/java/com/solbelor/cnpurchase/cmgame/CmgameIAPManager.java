/*
 * Connects a game's pay codes to the China Mobile game billing SDK. The constructor initializes
 * the SDK and loads a pay-code table from a config file. Pay translates a code through that table
 * and starts billing. onResult then reports the outcome to the shared controller.
 */
package com.solbelor.cnpurchase.cmgame;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import cn.cmgame.billing.api.GameInterface;

import com.solbelor.cnpurchase.CNPurchaseController;
import com.solbelor.cnpurchase.IAPPayment;

import java.util.Map;

public class CmgameIAPManager implements GameInterface.IPayCallback,IAPPayment{

	final static String TAG="CmgameIAPManager";
	private static final String KEY_FILE="FTCNPurchaseCM.config";
	
	Activity activity;
	Map<String,String> PAYKEY;
	private CNPurchaseController mCNPurchaseController;
	
	public CmgameIAPManager(Activity activity,CNPurchaseController controller){
		GameInterface.initializeApp(activity);
		this.activity=activity;
		
		PAYKEY=CNPurchaseController.loadTelePurchaseCode(activity, KEY_FILE);
		mCNPurchaseController=controller;
	}
	
	
	public void Pay(String payCode) {
		if(payCode!=null && payCode.length()>0){
			// A null or empty code, or a code that is not in the table, starts no billing.
			String key=PAYKEY.get(payCode);
			if(key!=null){
				GameInterface.doBilling(activity, true, true,key , null, this);
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}
	
	public void onResult(int resultCode, String billingIndex, Object extra) {
		// The controller receives whatever PAYKEY holds for the returned index, which is null when
		// there is no entry.
		String paycode=PAYKEY.get(billingIndex);
		// 1: success, 2: failed, 3: cancelled
		switch(resultCode){
		case 1:
			mCNPurchaseController.PaySuccess(paycode);
			if(mCNPurchaseController.showLog)Log.e(TAG, "cm pay success:"+paycode);
			break;
		case 2:
			mCNPurchaseController.PayFailed(paycode);
			break;
		case 3:
			mCNPurchaseController.PayCancel(paycode);
			break;
		// Any result code other than 1 to 3 is reported as a failure.
		default:
			mCNPurchaseController.PayFailed(paycode);
		}
	}


}
