/*
 * Tracks whether the user holds a paid monthly or yearly subscription and persists that in
 * PmSettings. checkPayStatus decides when to re-check: if the helper is connected and set up it
 * queries inventory, otherwise it starts setup, whose listener records billing support and queries
 * on success. The inventory listener picks a valid monthly subscription first, then a yearly one,
 * turns its purchase time into an end time and saves it. launchPurchase sends a fixed developer
 * payload that isPurchaseValid later compares against.
 */
package com.dalrorio.pm.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.dalrorio.pm.billing.IabHelper;
import com.dalrorio.pm.billing.IabResult;
import com.dalrorio.pm.billing.Inventory;
import com.dalrorio.pm.billing.Purchase;
import com.dalrorio.pm.util.Logger;
import com.dalrorio.pm.util.PmSettings;

import java.util.Calendar;

public class AdsStatus {

	private static final String DEVELOPER_PAYLOAD = "pay_load_peek_plum";

	private IabHelper billingHelper;
	private PmSettings store;
	private Context context;

	private boolean setupDone = false;
	private boolean premium = false ;
	/**
	 * IabHelper 初始化完成后的回调函数
	 */

	private IabHelper.SetupFinishedListener setupListener = new IabHelper.SetupFinishedListener() {
		@Override
		public void onSetupFinished(IabResult result) {

			Logger.log("Setup finished.");

			boolean error = !result.isSuccess();
			if (error) {
				// Billing 初始化失败.
				Logger.error("Problem setting up in-app billing: " + result);
			}
			error |= (billingHelper ==null) ;
			error |= (!billingHelper.isSetupDone());
			// Despite its name, premium here means billing setup worked, not that the user paid;
			// the same value is stored as the Google Pay support flag.
			premium = !error;
			store.setGooglePaySupport(premium);
			setupDone = true;

			if (premium) {
				// 初始化成功后, 查询已购买的资产清单.
				queryInventory(inventoryListener);
			}
		}
	};


	IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv) {
			Logger.log( "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (billingHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				Logger.error("Failed to query inventory: " + result);
				return;
			}

			Logger.log( "Query inventory was successful.");

			/*
			 * 检查是否有有效的购买信息.
			 * 这里应该检查更详细的信息, 而不只是有效性.
			 */
			Purchase sub = inv.getPurchase("dalrorio_sub_month");
			// A monthly subscription counts only if it exists, has purchase state 0 and carries
			// the expected payload.
			boolean m = sub!=null&&sub.getPurchaseState()==0&&isPurchaseValid(sub);
			Logger.log( "User is " + (m ? "Month PREMIUM" : "NOT PREMIUM"));
			boolean y = false ;
			// Stays -1 when neither subscription is valid, so savePremiumState marks the user
			// unpaid.
			long ppunit = -1;
			if(m){
				ppunit = addOneMonth(sub.getPurchaseTime());
			}else{
				// The yearly SKU is checked only when no valid monthly subscription was found.
				sub = inv.getPurchase("dalrorio_sub_yeah");
				y = sub!=null&&sub.getPurchaseState()==0&&isPurchaseValid(sub);
				Logger.log( "User is " + (y ? "Year PREMIUM":"NOT PREMIUM"));
				if(y){
					ppunit = addOneYear(sub.getPurchaseTime());
				}
			}
			savePremiumState(ppunit);
		}
	};

	/**
	 * 处理购买完成后的回调函数
	 */
	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.log("Purchase finished: " + result + ", purchase: " + purchase);

			// Failure also covers a wrong or missing payload; nothing is saved here, so the stored
			// state changes only on a later inventory query.
			boolean error = billingHelper == null
					|| result.isFailure()
					|| !isPurchaseValid(purchase);

			if (error) {
				Logger.error("Error purchasing: " + result);
				return;
			}

			Logger.log( "Purchase successful.");

			if (purchase.getSku().equals("dalrorio_sub_month")) {
				//Sine we don't use consume of this app,
				//so we don't need consume.
			}
			else if (purchase.getSku().equals("dalrorio_sub_yeah")) {
				//Same as above
			}
		}
	};

	private AdsStatus(Context context){
		// Keeps the application context so the instance does not hold on to an Activity.
		this.context = context.getApplicationContext() ;
		this.store = new PmSettings(this.context);
		billingHelper = new IabHelper(this.context, "YOUR_BASE64_ENCODED_PUBLIC_KEY");
		billingHelper.setDebugLogging(false);
	}

	public void checkPayStatus(){
		// Only users already stored as paid are re-checked here.
		if (isEnabled()) {
			long last = store.getUserPaiedCheckTime();
			long delay = store.getUserPaiedEndTime();
			long start = System.currentTimeMillis();
			// re-check when past the next check time or a week after the last check
			boolean check = start > delay
					|| (start - last) > 604800000L;
			Logger.log( "checkPayStatus shouldCheck=" + check);
			if (check) {
				// When not connected, setup runs and its listener queries inventory if setup
				// succeeds.
				if (isConnected()) {
					if(isSubscribed()){
						queryInventory(inventoryListener);
					}
				} else {
					initBilling();
				}
			}
		}
	}

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return billingHelper.handleActivityResult(requestCode, resultCode, data);
    }

	public synchronized static AdsStatus getInstance(Context context) {
		// Creates a fresh AdsStatus on every call, so flags and listeners are not shared between
		// callers.
		return new AdsStatus(context);
	}

	public boolean isEnabled() {
		return store.isUserPaied();
	}

	public void queryInventory(IabHelper.InventoryListener listener){
		if(listener == null)
			listener = inventoryListener;
		// If another async operation is running, the query is skipped and no listener is called.
		if(!billingHelper.isAsyncInProgress()){
			billingHelper.queryInventoryAsync(listener);
		}
	}

	public boolean isSubscriptionSupported(){
		return billingHelper.subscriptionsSupported();
	}

	public boolean isBillingReady(){
		return billingHelper.isSetupDone();
	}

	public boolean isSubscribed() {
		// Same check as isBillingReady: it reports helper setup, not an active subscription.
		return billingHelper.isSetupDone();
	}

	private void initBilling() {
		startSetup();
	}

	private void startSetup() {
		billingHelper.startSetup(setupListener);
	}

	public boolean isConnected(){
		return billingHelper.isConnected();
	}

	/**
	 * @param listener NotNull
	 */
	public void startSetupWith(IabHelper.SetupFinishedListener listener){
		billingHelper.startSetup(listener);

	}

	/**
	 * @param skuToBuy    NotNull
	 * @param ctx
	 * @param listener
	 */
	public void launchPurchase(String skuToBuy, Activity ctx,IabHelper.PurchaseFinishedListener listener){
		// Always requests the "subs" item type with request code 10001, which is the code
		// handleActivityResult receives back.
		billingHelper.launchPurchaseFlow(ctx,skuToBuy,"subs",10001,listener,DEVELOPER_PAYLOAD);
	}

	/**
	 * @param purchase
	 * @return  true if the purchase carries the developer payload sent with the purchase flow
	 */
	public boolean isPurchaseValid(Purchase purchase){
		// A null purchase is invalid, so listeners can pass a missing purchase straight in.
		if (purchase == null) {
			return false;
		}
		return DEVELOPER_PAYLOAD.equals(purchase.getDeveloperPayload());
	}

	public static long addOneMonth(long timemill){
		Calendar oldcal = Calendar.getInstance();
		oldcal.setTimeInMillis(timemill);
		// Calendar.add clamps the day, so a purchase on the 31st lands on the last day of a
		// shorter next month.
		oldcal.add(Calendar.MONTH,1);
		return oldcal.getTimeInMillis();
	}

	public static long addOneYear(long timemill){
		Calendar oldcal = Calendar.getInstance();
		oldcal.setTimeInMillis(timemill);
		oldcal.add(Calendar.YEAR,1);
		return oldcal.getTimeInMillis();
	}

	public void savePremiumState(long premiumUntil) {
		// Any positive end time marks the user paid; -1 clears it. The check time is always set to
		// now.
		store.setUserPaied( premiumUntil > 0 );
		store.setUserPaiedCheckTime( System.currentTimeMillis() );
		store.setUserPaiedEndTime( premiumUntil );
	}

}
