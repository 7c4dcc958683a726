/*
 * Shows whether the user has a premium subscription and lets them buy a month or year subscription
 * through AdsStatus billing. Each step is chained through a main-thread Handler: setup sends
 * message 0, the inventory query sends message 1, and a purchase sends message 2, and each branch
 * decides the next step. The three Runnable fields are null unless their step is posted but not
 * yet run, so repeated calls do not post it twice. The purchasing flag tells a tapped upgrade
 * apart from the startup check, and the stored premium end time decides which user view is
 * visible.
 */
package com.dalrorio.pm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Toast;

import com.dalrorio.pm.billing2.AdsStatus;
import com.dalrorio.pm.billing.IabHelper;
import com.dalrorio.pm.billing.IabResult;
import com.dalrorio.pm.billing.Inventory;
import com.dalrorio.pm.billing.Purchase;
import com.dalrorio.pm.util.PmUtils;
import com.dalrorio.pm.util.Logger;
import com.dalrorio.pm.view.LoadingDialog;

public class UserActivity extends CommonTitileActivity implements
		OnClickListener {

	/**
	 * Created in onCreate before startSetup; every billing callback reports back through it so UI
	 * work runs on the main thread.
	 */
	private Handler handler;

	private View upgradeMonthView;
	private View upgradeYearView;
	private View normalUserView;
	private View seniorUserView;
	private AdsStatus billing;
	private LoadingDialog loadingDialog;

	/**
	 * Set by onClick to the month or year id and read by PurchaseRunnable when the purchase
	 * launches.
	 */
	private String subscriptionSku;
	/**
	 * True from an upgrade tap until message 1 is handled; only then does a non-premium inventory
	 * result go on to launch a purchase.
	 */
	private boolean purchasing;

	private Runnable setupRunnable;
	private Runnable queryRunnable;
	private Runnable purchaseRunnable;

	private IabHelper.SetupFinishedListener setupListener = new IabHelper.SetupFinishedListener() {
		@Override
		public void onSetupFinished(IabResult result) {
			Logger.debug("Setup finished.");
			// Setup counts as failed if the result is unsuccessful or AdsStatus still reports
			// billing not ready; the flag travels as message 0's obj.
			boolean failed = false;
			if (!result.isSuccess()) {
				Logger.error("Problem setting up in-app billing: " + result);
				failed = true;
			}

			if (!billing.isBillingReady()) {
				failed = true;
			}

			Message message = handler.obtainMessage(0);
			message.obj = failed;
			handler.sendMessage(message);
		}
	};

	// Listener that's called when we finish querying the items
	IabHelper.InventoryListener inventoryListener = new IabHelper.InventoryListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			Logger.debug("Query inventory finished.");
			if (result.isFailure()) {
				Logger.error("Failed to query inventory: " + result);
				return;
			} else {
				Logger.debug("Query inventory was successful.");
				// Stays -1 when neither subscription is valid, and that -1 is what
				// savePremiumState stores below.
				long validTime = -1;
				boolean mAllowPremium = false;
				// Do we have the premium upgrade?
				Purchase monthPermium = inventory
						.getPurchase("dalrorio_sub_month");
				// A purchase counts only if present, in state 0 and passing isPurchaseValid; the
				// month subscription is checked before the year one.
				mAllowPremium = monthPermium != null
						&& monthPermium.getPurchaseState() == 0
						&& billing.isPurchaseValid(monthPermium);
				Logger.debug("User is " + (mAllowPremium ? "Month PREMIUM" : "NOT PREMIUM"));
				if (!mAllowPremium) {
					Purchase yearPermium = inventory
							.getPurchase("dalrorio_sub_yeah");
					mAllowPremium = yearPermium != null
							&& yearPermium.getPurchaseState() == 0
							&& billing.isPurchaseValid(yearPermium);
					Logger.debug("User is " + (mAllowPremium ? "Year PREMIUM" : "NOT PREMIUM"));
					if (mAllowPremium) {
						// Reached only when the month purchase did not qualify; a year purchase
						// made at time T stores addOneYear(T) as the end time.
						validTime = AdsStatus.addOneYear(yearPermium.getPurchaseTime());
					}
				} else {
					validTime = AdsStatus.addOneMonth(monthPermium.getPurchaseTime());
				}
				
				// Called for both outcomes, so a query that finds no valid subscription overwrites
				// the stored end time with -1.
				billing.savePremiumState(validTime);
				Message message = handler.obtainMessage(1);
				// True here means a valid subscription already exists; the handler reads it as
				// message 1.
				message.obj = mAllowPremium ? true : false;
				handler.sendMessage(message);
				Logger.debug("Initial inventory query finished; enabling main UI.");
			}
		}
	};

	// Callback for when a purchase is finished
	IabHelper.PurchaseFinishedListener purchaseListener = new IabHelper.PurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, Purchase purchase) {
			Logger.debug("Purchase finished: " + result + ", purchase: " + purchase);
			long validTime = 0;
			// A failed result or a purchase that fails isPurchaseValid returns without sending
			// message 2.
			if (result.isFailure() || !billing.isPurchaseValid(purchase)) {
				Logger.error("Error purchasing: " + result);
				return;
			} else {

				Logger.debug("Purchase successful.");

				// An id other than the two subscriptions leaves validTime at 0, so message 2
				// carries false and nothing is saved.
				if (purchase.getSku().equals("dalrorio_sub_month")) {
					validTime = AdsStatus.addOneMonth(purchase.getPurchaseTime());

				} else if (purchase.getSku().equals("dalrorio_sub_yeah")) {
					validTime = AdsStatus.addOneYear(purchase.getPurchaseTime());

				}

				// Sent as message 2; obj is true only when the end date was stored.
				Message message = handler.obtainMessage(2);
				message.obj = false;
				if (validTime > 0) {
					billing.savePremiumState(validTime);
					message.obj = true;
				}
				handler.sendMessage(message);
			}

		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.user);
		super.onCreate(savedInstanceState);
		titleBar.setTitle(getString(R.string.user_info));
		billing = AdsStatus.getInstance(this);
		initViews();
		// Views first reflect the stored premium state, before any billing call can update it.
		refreshPremiumViews();

		upgradeMonthView.setOnClickListener(this);
		upgradeYearView.setOnClickListener(this);

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Callbacks can arrive after the activity starts finishing; they are dropped then.
				if (isFinishing()) {
					return;
				}
				
				switch (msg.what) {
				case 0:
					boolean setupFailed = (Boolean) msg.obj;
					if (setupFailed) {
						Toast.makeText(UserActivity.this,
								R.string.pay_not_support, Toast.LENGTH_SHORT)
								.show();
						hideLoading();
					} else {
						// Setup succeeded, so the flow moves on to querying inventory, which ends
						// in message 1.
						postQueryInventory();
					}
					break;
					
				// Message 1 means "already subscribed" when true; when false it continues to
				// postPurchase, but only for a tapped purchase, not the startup query.
				case 1:
					
					// True means the inventory showed a valid subscription, so a tapped purchase
					// is stopped and the views refresh.
					boolean purchaseFailed = (Boolean) msg.obj;
					if (purchaseFailed) {
						Toast.makeText(UserActivity.this,
								R.string.already_paid, Toast.LENGTH_SHORT)
								.show();
						hideLoading();
						refreshPremiumViews();
					} else {
						if (purchasing) {
							postPurchase();
						}
						hideLoading();
					}
					// Cleared on every message 1 so a later startup-style query does not launch a
					// purchase.
					purchasing = false;
					break;
					
				case 2:
					boolean success = (Boolean) msg.obj;
					Toast.makeText(UserActivity.this,
							success ? R.string.buy_suc : R.string.buy_faild,
							Toast.LENGTH_SHORT).show();
					hideLoading();
					// Views refresh after every purchase result; savePremiumState only ran on
					// success.
					refreshPremiumViews();
					break;
				}

			}
		};
		startSetup();
	}

	private void initViews() {
		upgradeMonthView = findViewById(R.id.upgrade_month);
		upgradeYearView = findViewById(R.id.upgrade_year);
		normalUserView = findViewById(R.id.normal_user);
		seniorUserView = findViewById(R.id.senior_user);
	}

	private void refreshPremiumViews() {
		// isEnabled decides from AdsStatus's stored state; exactly one of the two user views is
		// visible.
		if (billing.isEnabled()) {
			normalUserView.setVisibility(View.GONE);
			seniorUserView.setVisibility(View.VISIBLE);
		} else {
			seniorUserView.setVisibility(View.GONE);
			normalUserView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		int resId = v.getId();
		switch (resId) {
		case R.id.upgrade_month:
			subscriptionSku = "dalrorio_sub_month";
			startPurchase();
			break;

		case R.id.upgrade_year:
			subscriptionSku = "dalrorio_sub_yeah";
			startPurchase();
			break;
		}
	}

	private void startPurchase() {
		// Set before checkBilling so that the resulting message 1 knows to continue to
		// postPurchase.
		purchasing = true;
		showLoading();
		checkBilling();
	}

	private void startSetup() {
		// Without a network connection nothing is shown or started until the user taps an upgrade.
		if (PmUtils.isNetworkConnected(this)) {
			showLoading();
			checkBilling();
		}
	}

	/**
	 * If billing is ready, it queries inventory directly after checking subscription support.
	 * Otherwise it posts setup, whose listener leads to message 0 and then the query.
	 */
	private void checkBilling() {
		if (billing.isBillingReady()) {
			if (billing.isSubscriptionSupported()) {
				postQueryInventory();
			} else {
				Toast.makeText(UserActivity.this, R.string.pay_not_support,
						Toast.LENGTH_SHORT).show();
				hideLoading();
			}
		} else {
			// A non-null field means setup is already posted and has not run yet, so a second tap
			// adds nothing.
			if (setupRunnable == null) {
				setupRunnable = new SetupRunnable();
				handler.post(setupRunnable);
			}
		}
	}
	
	private void postQueryInventory() {
		if (queryRunnable == null) {
			queryRunnable = new QueryInventoryRunnable();
			handler.post(queryRunnable);
		}
	}
	
	private void postPurchase() {
		if (purchaseRunnable == null) {
			purchaseRunnable = new PurchaseRunnable();
			handler.post(purchaseRunnable);
		}
	}

	private void showLoading() {
		// The dialog is created once and reused for every later show.
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this);
		}
		loadingDialog.show();
	}

	private void hideLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		Logger.debug("onActivityResult(" + requestCode + "," + resultCode + ","
				+ data);

		// Pass on the activity result to the helper for handling
		if (!billing.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.debug("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismisses the loading dialog if it is still showing when the activity goes away.
		hideLoading();
	}

	private class SetupRunnable implements Runnable {
		@Override
		public void run() {
			billing.startSetupWith(setupListener);
			// Cleared after the call starts, so a later checkBilling can post setup again.
			setupRunnable = null;
		}
	}
	
	private class QueryInventoryRunnable implements Runnable {
		@Override
		public void run() {
			billing.queryInventory(inventoryListener);
			queryRunnable = null;
		}
	}
	
	private class PurchaseRunnable implements Runnable {
		@Override
		public void run() {
			billing.launchPurchase(subscriptionSku, UserActivity.this, purchaseListener);
			purchaseRunnable = null;
		}
	}

}
