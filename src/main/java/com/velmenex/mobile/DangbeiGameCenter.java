/*
 * Connects the game center interface to the Dangbei payment activity. The first call of
 * initPlatform on the thread that built the object reads the app's metadata and loads the product
 * config. It also registers this object for activity results and marks the center ready. purchase
 * resolves a product to a pay code, price and description. It then either starts
 * DangBeiPayActivity directly or first asks an order server through OrderInfoTask, whose callback
 * onGotOrderInfo starts the payment. The payment activity's result returns through
 * onActivityResult, which turns it into a status for the listener; the account and display methods
 * only trigger initialization.
 */
package com.velmenex.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.dangbei.dangbeipaysdknew.DangBeiPayActivity;
import com.velmenex.mobile.ui.ProgressHUD;
import com.velmenex.mobile.util.Base64Helper;
import com.velmenex.mobile.util.OrderInfo;
import com.velmenex.mobile.util.OrderInfoListener;
import com.velmenex.mobile.util.OrderInfoTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DangbeiGameCenter extends BaseGameCenter implements OrderInfoListener, ActivityResultListener {

	final static String TAG = "DangbeiGameCenter";

	/**
	 * Captured during construction; initPlatform does nothing on any other thread.
	 */
	private Thread mMainThread = Thread.currentThread();
	private boolean mPlatformInited = false;
	private boolean mInited = false;

	private String mCompanyName = "";

	/**
	 * Tags the payment activity launch so onActivityResult can tell its result apart from other
	 * activities' results.
	 */
	private int REQUEST_CODE = Quark.from(DangbeiGameCenter.class.getName());

	private ArrayList<ProductConfig> mProducts = new ArrayList<ProductConfig>();

	private String mAppId;

	private MainActivity mActivity;

	private GameCenter.Listener mListener;

	private ProgressHUD mProgressHUD;

	private OrderInfoTask mOrderInfoTask;

	private String mOrderURL;
	private String mNotifyURL;
	private String mChannel;

	public DangbeiGameCenter(Activity activity) {
		super(activity);

		mActivity = (MainActivity)activity;
		initPlatform();
	}

	/**
	 * The order id travels in the "extra" extra, and desc fills both the name and the description;
	 * the outcome comes back to onActivityResult under REQUEST_CODE.
	 */
	private void buy(String payCode, String desc, String price, String orderId, String userId) {
		Log.v(TAG, "paycode: " + payCode + ", price: " + price + ", desc: " + desc + ", mChannel: " + mChannel);
		Intent intent =new Intent();
		intent.setClass(mActivity, DangBeiPayActivity.class);
		intent.putExtra("PID", payCode);
		intent.putExtra("extra", orderId);
		intent.putExtra("Pname", desc);
		intent.putExtra("Pprice", price);
		intent.putExtra("Pdesc", desc);
		intent.putExtra("Pchannel", mChannel);
		mActivity.startActivityForResult(intent, REQUEST_CODE);
	}

	private String getIpAddress() {
		return NetworkInfoHelper.getIpAddress(mActivity);		
	}

	/**
	 * Returns true only when a config was found, after recording its source and applying it
	 * through onProductCfg.
	 */
	private boolean load(String fileName, Context context) {
		boolean handled = false;
		ProductCfg cfg = loadProductCfg(fileName, context);
		if (cfg != null) {
			setProductCfgSource(cfg.mSource);
			onProductCfg(cfg);
			handled = true;
		}
		return handled;
	}

	private void onLeave() {
		if (mListener != null) {
			mListener.onLeave(mActivity, this);
		}
	}

	private void onLogin() {
		if (mListener != null) {
			mListener.onLogin(mActivity, this);
		}
	}   

	private void onLogout() {
		if (mListener != null) {
			mListener.onLogout(mActivity, this);
		}
	}

	@Override
	public boolean canMakePurchase() {
		return mPlatformInited && mInited;
	}

	@Override
	public String generateOrderId() {
		// A UUID string has 36 characters, including 4 hyphens; removing them leaves 32 hex
		// digits, of which the first 24 are kept.
		return UUID.randomUUID().toString().replace("-", "").substring(0, 24);
	}

	@Override
	public String getAuthToken() {
		initPlatform();
		return "";
	}

	@Override
	public int getFeatures() {
		return 16;
	}

	@Override
	public String getName() {
		return "Dangbei";
	}

	@Override
	public List<Product> getProducts() {
		List<Product> products = new ArrayList<Product>();		
		// Each configured product becomes one Product; the amount is carried as text in detail and
		// the source is always this center's name.
		for (ProductConfig pc : mProducts) {
			Product p = new Product();
			p.identifier = pc.id;
			p.price = pc.price;
			p.description = pc.description;
			p.detail = String.valueOf(pc.amount);
			p.currency = pc.currency;
			p.source = getName();
			p.features = getPurchaseFeatures();
			p.priority = pc.priority;
			p.ext1 = pc.ext1;
			p.ext2 = pc.ext2;
			products.add(p);
		}		
		return products;
	}

	@Override
	public int getPurchaseFeatures() {
		return 6;
	}

	@Override
	public String getSessionId() {
		initPlatform();
		return "";
	}

	@Override
	public String getUserId() {
		initPlatform();
		return "";
	}

	@Override
	public String getUserName() {
		initPlatform();
		return "";
	}

	@Override
	public String getUserTag() {
		return "Dangbei";
	}

	@Override
	public boolean hide(String position) {
		initPlatform();
		return false;
	}

	void initPlatform() {		
		// A call from another thread returns with nothing initialized, so purchase then reports
		// false until a call on the constructing thread succeeds.
		if (Thread.currentThread() != mMainThread) {
			return;
		}

		if (mPlatformInited) {
			return;
		}

		// The config URL is set before reloadProducts and queryProducts run.
		setProductCfgURL(mActivity.getAppMetaData("DangbeiCfgURL", ""));
		reloadProducts();

		mAppId = mActivity.getAppMetaData("APPKEY", "");
		mOrderURL = mActivity.getAppMetaData("DangbeiOrderURL", "");
		mNotifyURL = mActivity.getAppMetaData("DangbeiNotifyURL", "");
		mChannel = mActivity.getAppMetaData("DangbeiChannel", "");

		Log.i(TAG, "AppId: " + mAppId);
		Log.i(TAG, "NotifyURL: " + mNotifyURL);
		Log.i(TAG, "ConfigURL: " + getProductCfgURL());
		Log.v(TAG, "DANGBEI_APPID:" + mAppId + " DangbeiOrderURL: " + mOrderURL + " DangbeiNotifyURL:" + mNotifyURL);

		// Both flags are set together, so canMakePurchase becomes true once the first full
		// initialization finishes.
		mInited = true;
		mPlatformInited = true;

		// Payment results reach onActivityResult only after this registration; onDestroy removes
		// it.
		mActivity.addActivityResultListener(this);

		queryProducts();
	}

	@Override
	public boolean isAvailabe() {
		return true;
	}

	@Override
	public boolean isLoggedIn() {
		return false;
	}

	@Override
	public boolean login() {
		Log.i(TAG, "login()");

		initPlatform();
		return false;
	}

	@Override
	public boolean logout() {
		Log.i(TAG, "logout()");

		initPlatform();
		return false;
	}

	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.v(TAG,"requestCode : "+requestCode+" resultCode : "+resultCode+" data : "+data);

		// Results with another request code, or with a code other than RESULT_OK, are ignored, and
		// the listener gets no pay callback for them.
		if(requestCode==REQUEST_CODE&&resultCode==Activity.RESULT_OK){
			Bundle b = data.getExtras();

			int back= b.getInt("back"); 
			b.getString("Out_trade_no");
			// back 1 maps to status 0, back 2 and 3 both map to 1, and any other value maps to -1;
			// every branch then calls onLeave. Case 3 also logs that the order info could not be
			// obtained because the PID was empty or wrong.
			if(back == 1){
				onPayResult(0);
				onLeave();
			}else if(back == 2){
				onPayResult(1);
				onLeave();
			}else if(back == 3){
				onPayResult(1);
				onLeave();
				Log.v(TAG,"订单信息获取失败（PID为空或不正确）");
			}else{
				onPayResult(-1);
				onLeave();
			}
		}	

		// Always returns false, whether or not the result was handled here.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mActivity.removeActivityResultListener(this);		
	}

	/**
	 * Called when the order server request for order() finishes; it clears the task and HUD
	 * references first, so a new order can start.
	 */
	@Override
	public void onGotOrderInfo(OrderInfo orderInfo) {

		if (mProgressHUD != null) {
			mProgressHUD.dismiss();
		}

		mProgressHUD = null;
		mOrderInfoTask = null;

		// No order info means the order failed: the listener gets status 1 and a leave, and the
		// user sees an error toast.
		if (orderInfo == null) {
			if (mListener != null) {
				mListener.onPay(mActivity, this, 1);
			}

			if (mListener != null) {
				mListener.onLeave(mActivity, this);
			}

			Toast.makeText(mActivity, com.velmenex.mobile.dangbei.base.R.string.routon_order_error,
					Toast.LENGTH_SHORT).show();
		} else {
			// The server's own service_id, desc, price and order_id drive the payment, not the
			// values computed locally in purchase.
			final Map<String,String> params = orderInfo.getParams();
			buy(params.get("service_id"), params.get("desc"), params.get("price"), params.get("order_id"), params.get("user_id"));
		}		
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onPayResult(int status) {
		Log.v(TAG, "enter onPayResult. result : " + status);

		mListener.onPay(mActivity, this, status);
	}

	@Override
	protected void onProductCfg(ProductCfg cfg) {
		if (cfg != null) {
			mProducts = cfg.mProducts;
			if (!TextUtils.isEmpty(cfg.mProvider)) {
				mCompanyName = cfg.mProvider;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		queryProducts();    	
	}

	@Override
	public void onStart() {

		super.onStart();
	}

	@Override
	public void onStop() {

		super.onStop();
	}

	/**
	 * Sends the order request to mOrderURL with the product, device and app details; the reply
	 * arrives at onGotOrderInfo because this object is the listener. order_time is 14 digits, from
	 * the year down to the seconds.
	 */
	protected void order(String orderId, String productId, String price, String description, String data, Payment payment) {
		Log.v(TAG, String.format("OrderId: %s", orderId));
		mOrderInfoTask = OrderInfoTask.newInstance();

		final Date now = new Date();
		String order_time = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ENGLISH).format(now);
		String app_name =  mActivity.getString(mActivity.getApplicationInfo().labelRes);
		Map<String,String> params = new HashMap<String,String>();
		params.put("product_id", payment.identifier);
		params.put("order_id",orderId);
		params.put("service_id", productId);
		params.put("price", price);
		params.put("desc", description);
		params.put("provider",mCompanyName);
		params.put("user_id",payment.userId);
		// Colons are stripped, so a MAC address such as aa:bb:cc:dd:ee:ff is sent as aabbccddeeff.
		params.put("macaddr", mActivity.getMacAddress().replace(":", ""));	//mac
		params.put("ipaddr", getIpAddress());		//ipaddr
		params.put("imei", mActivity.getDeviceId_2()); //imei
		params.put("order_time", order_time);
		params.put("app_name", app_name);
		params.put("app_version", mActivity.getVersionName());
		params.put("data", data);
		params.put("app_id", mAppId);
		params.put("channel_id", mChannel);
		mOrderInfoTask.doRequest(mActivity, mOrderURL, params, payment, this);		                
	}

	@Override
	public boolean purchase(Payment payment) {
		// Returns false for a missing payment or identifier, or when initialization has not
		// happened; otherwise it returns true at once, and the real outcome arrives later through
		// the listener.
		if (payment == null || payment.identifier == null) {
			return false;
		}

		initPlatform();
		if (!mInited) {
			return false;
		}

		String paycode = payment.identifier;
		String price = "0";
		String desc = "";
		// The loop does not break, so the last matching config wins. With no match the price stays
		// "0", the description stays empty and the pay code stays the identifier; an empty payCode
		// also falls back to the identifier.
		for (ProductConfig pc : mProducts) {
			if (pc.id.equals(payment.identifier)) {
				if (!pc.payCode.isEmpty()) {
					paycode = pc.payCode;
				}
				price = String.valueOf(pc.price);
				desc = pc.description;
			}
		}
		Log.v(TAG, "paycode: " + paycode + ", price: " + price + ", desc: " + desc + ", identifier: " + payment.identifier);

		String orderId = generateOrderId();

		// Packs id, uid, zid and an optional desc as JSON and then base64url-encodes it; if the
		// JSON fails, data stays empty. Only the order server path sends it.
		String data = "";
		JSONObject dataObject = new JSONObject();
		try {
			dataObject.put("id", payment.identifier);
			dataObject.put("uid", payment.userId);
			dataObject.put("zid", payment.zoneId);
			if (! TextUtils.isEmpty(payment.description)) {
				dataObject.put("desc", payment.description);
			}
			data = Base64Helper.base64URLEncode(dataObject.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// With no order server URL, the local pay code, price and description go straight to the
		// payment activity.
		if (TextUtils.isEmpty(mOrderURL)) {	// use local paycode
			buy(paycode, desc, price, orderId, payment.userId);
		} else { // use order server
			order(orderId, paycode, price, desc, data, payment);    		
		}

		return true;
	}

	@Override
	public boolean recharge(RechargeArgs args) {
		initPlatform();
		return false;
	}

	@Override
	public void reloadProducts() {
		// The list is cleared first, so a missing config file leaves no products rather than stale
		// ones.
		mProducts.clear();
		load("DangbeiProductCfg.xml", mActivity);		
		queryProducts();
	}

	@Override
	public void setListener(Listener l) {
		mListener = l;
	}

	@Override
	public boolean show(String position) {
		initPlatform();
		return false;
	}

	/**
	 * Both logout and login return false, so switching accounts always reports false.
	 */
	@Override
	public boolean switchAccount() {
		Log.i(TAG, "switchAccount()");

		logout();
		return login();
	}
}
