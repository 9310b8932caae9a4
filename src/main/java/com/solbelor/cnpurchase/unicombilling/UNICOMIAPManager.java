/*
 * Sends purchases through the Unicom Utils pay API and reports the results to the shared
 * controller. Pay maps the game pay code through a table loaded from a config file. PayResult maps
 * part of the returned code back through the same table, then picks success, failure or cancel
 * from the flag.
 */
package com.solbelor.cnpurchase.unicombilling;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.solbelor.cnpurchase.CNPurchaseController;
import com.solbelor.cnpurchase.IAPPayment;
import com.unicom.dcLoader.Utils;

import java.util.Map;

public class UNICOMIAPManager implements IAPPayment,Utils.UnipayPayResultListener{

	private static final String KEY_FILE="FTCNPurchaseUnicom.config";
	Context context;
	CNPurchaseController mCNPurchaseController;
	Map<String,String> PAYKEY;
	public UNICOMIAPManager(Context context,CNPurchaseController controller){
		this.context=context;
		mCNPurchaseController=controller;
		
		PAYKEY=CNPurchaseController.loadTelePurchaseCode(context, KEY_FILE);
	}
	
	
	public void Pay(String payCode) {
		String key=PAYKEY.get(payCode);
		if(mCNPurchaseController.showLog)Log.e("UNICOM", "pay:"+key);
		try {
			// An exception from the pay call is only printed, and no controller callback follows.
			Utils.getInstances().pay(context, key, this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
	public void PayResult(String payCode, int flag, String desc) {
		if(payCode!=null && payCode.length()>=3){
			// the last three characters of the returned code identify the item
			String key=PAYKEY.get(payCode.substring(payCode.length()-3,payCode.length()));
			
			if(mCNPurchaseController.showLog)Log.e("UNICOM", payCode+" "+flag+" "+desc);
			// Flags 9 and 15 count as success, 2 as failure, and any other flag as cancel; for
			// example, flag 3 leads to PayCancel.
			if(flag==9 || flag==15){
				mCNPurchaseController.PaySuccess(key);
			}
			else{
				if(flag==2){
					mCNPurchaseController.PayFailed(key);
				}
				else{
					mCNPurchaseController.PayCancel(key);
				}
			}
		}
		else{
			// A null code or one shorter than three characters is reported as a failure with a
			// null code.
			if(mCNPurchaseController.showLog)Log.e("UNICOM", "check paycode:"+payCode+" "+flag+" "+desc);
			mCNPurchaseController.PayFailed(null);
		}
	}


	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

}
