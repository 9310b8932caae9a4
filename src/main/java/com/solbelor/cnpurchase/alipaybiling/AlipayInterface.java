package com.solbelor.cnpurchase.alipaybiling;

import android.app.Activity;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.solbelor.cnpurchase.CNPurchaseController;

import java.util.Map;
import java.util.UUID;

/**
 * Routes purchases through Alipay. PAYKEY maps the game's pay codes to their prices; each order
 * names the code, its price, a fresh trade number and the notify URL, and is paid on a worker thread.
 */
public class AlipayInterface {

	private final String TAG="AlipayInterface";
	/**
	 * Read by CNPurchaseController.loadTelePurchaseCode into PAYKEY, mapping pay code to price,
	 * such as coins_600 to 6.00.
	 */
	private static final String KEY_FILE="FTCNPurchaseAlipay.config";
	Activity activity;
	Map<String,String> PAYKEY;
	private CNPurchaseController mCNPurchaseController;
	/**
	 * Read when pay builds an order, so it must be set before paying.
	 */
	String noticeUrl;

	public AlipayInterface(Activity activity,CNPurchaseController controller){
		this.activity=activity;
		mCNPurchaseController=controller;

		PAYKEY=CNPurchaseController.loadTelePurchaseCode(activity, KEY_FILE);
	}

	public void setNoticeUrl(String url){
		noticeUrl=url;
	}

	/**
	 * Null, empty or unmapped codes start no payment and produce no callback.
	 */
	public void pay(final String code){
		if(code!=null && code.length()>0){
			String price=PAYKEY.get(code);
			if(price!=null){
				// A random UUID without dashes (32 hex digits) gives each call its own
				// out_trade_no; for coins_600 the order carries
				// subject="coins_600"&total_fee="6.00".
				final String order="out_trade_no=\""+UUID.randomUUID().toString().replace("-", "")
						+"\"&subject=\""+code+"\"&total_fee=\""+price+"\"&notify_url=\""+noticeUrl+"\"";
				if(mCNPurchaseController.showLog)Log.e(TAG, "ALIPAY PAY:"+order);
				// PayTask.pay waits for the payment's outcome, so it runs on its own thread and
				// not on the UI thread.
				new Thread(new Runnable(){
					public void run(){
						final String result=new PayTask(activity).pay(order);
						if(mCNPurchaseController.showLog)Log.e(TAG, "ALIPAY RESULT:"+result);
						// Results go back to the UI thread, so the controller's callbacks run
						// there and not on the worker.
						activity.runOnUiThread(new Runnable(){
							public void run(){
								// resultStatus 9000: paid, 6001: cancelled by the user, any other: failed
								if(result.contains("resultStatus={9000}")){
									mCNPurchaseController.PaySuccess(code);
								}
								else if(result.contains("resultStatus={6001}")){
									mCNPurchaseController.PayCancel(code);
								}
								else{
									mCNPurchaseController.PayFailed(code);
								}
							}
						});
					}
				}).start();
			}
		}
	}

}
