package de.ralvadex.development.speakerapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.vending.billing.service.InAppBillingService;

import de.ralvadex.development.speakerapp.common.IabHelper;
import de.ralvadex.development.speakerapp.common.IabResult;
import de.ralvadex.development.speakerapp.common.Inventory;
import de.ralvadex.development.speakerapp.common.Purchase;

/**
 * <h1>Purchase Activity</h1>
 * Makes it possible to purchase premium features.
 */
public class PurchaseActivity extends AppCompatActivity
{
    InAppBillingService billingService;
    IabHelper billingHelper;

    // Query SKU for availability and later for price.
    boolean silverPurchased = false;
    boolean goldPurchased = false;

    // CardViews for package purchases
    private CardView goldCard;
    private CardView silverCard;

    private ProgressDialog progressDialog;
    private boolean showAdWhenLoaded;

    private String mainText = "";

    private RewardedVideoAd rewardedAd;

    /**
     * Called when billing setup and inventory query is finished.
     * Checks if packages bought earlier and if so lock buttons.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
        {
            if (billingHelper == null) return;

            // Is it a failure?
            if (result.isFailure())
            {
                showError("Failed to query inventory: " + result);
                return;
            }

            // Has the user bought the package(s)?
            Purchase goldPurchase = inventory.getPurchase("gold_package_speaker");
            Purchase silverPurchase = inventory.getPurchase("silver_package_speaker");

            // Set the purchased variables for later use.
            goldPurchased = (goldPurchase != null && verifyPurchase(goldPurchase)) ||
                    inventory.hasPurchase("gold_package_speaker");
            silverPurchased = (silverPurchase != null && verifyPurchase(silverPurchase)) ||
                    inventory.hasPurchase("silver_package_speaker");

            // Lock the buttons for already purchased packages.
            updateButtons();

            // Hide the wait while querying the inventory.
            showWaitScreen(false);
        }
    };

    /**
     * Handles the problems if upgrading/purchasing premium features is not working.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseListener
            = new IabHelper.OnIabPurchaseFinishedListener()
    {
        public void onIabPurchaseFinished(IabResult result,
                                          Purchase purchase)
        {
            if (billingHelper == null) return;

            // If there was a problem.
            if (result.isFailure())
            {
                showError("Error purchasing: " + result);

                // Set waiting screen to disappear.
                showWaitScreen(false);
                return;
            }

            // Check if the Purchase is verified.
            if (!verifyPurchase(purchase))
            {
                showError("Error purchasing. Authenticity verification failed.");

                // Set waiting screen to disappear.
                showWaitScreen(false);
                return;
            }

            // In case gold package was purchased, unlock silver as well.
            if (purchase.getSku().equals("gold_package_speaker"))
            {
                // A new option segment is made available.
                goldPurchased = true;
                silverPurchased = true;

                showMessage(getResources().getString(R.string.congrats));

                // Set waiting screen to disappear.
                showWaitScreen(false);
            }

            // Show a message once the purchase succeeded and set the variable to true.
            if (purchase.getSku().equals("silver_package_speaker"))
            {
                showMessage(getResources().getString(R.string.congrats));

                // Only silver package is made available.
                silverPurchased = true;

                // Set waiting screen to disappear.
                showWaitScreen(false);
            }

        }
    };

    /**
     * Sets up in-app-billing.
     */
    ServiceConnection serviceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            billingService = InAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            billingService = null;
        }
    };

    /**
     * Displays generic error dialog with provided error message.
     */
    void showError(String message)
    {
        showMessage("Error: " + message);
    }

    /**
     * Checks the purchase of the user.
     */
    boolean verifyPurchase(Purchase purchase)
    {
        String developerPayload = purchase.getDeveloperPayload();
        String userSpecificData = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);

        return developerPayload.equals(userSpecificData);
    }

    /**
     * Shows message with the provided message.
     */
    void showMessage(String message)
    {
        // Build and show the alert dialog with the said message, no title, and OK button.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setNeutralButton("OK", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Shows waiting screen with circle moving.
     *
     * @param visible Indicates whether waiting screen should be visible or not.
     */
    void showWaitScreen(boolean visible)
    {
        // Set visibility of the waiting screen accordingly.
        findViewById(R.id.wait_screen).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);

        // If waiting screen should show, start it up.
        if (visible)
        {
            // Animate wait screen circle.
            findViewById(R.id.wait_screen).animate().rotationBy(-360f).setDuration(3000);
        }
    }

    /**
     * Lock Buy buttons for already purchased premium packages.
     */
    public void updateButtons()
    {
        if (goldPurchased)
        {
            // Lock gold package.
            goldCard.setClickable(false);
            goldCard.setAlpha(.5f);

            // Lock silver in connection with gold automatically.
            silverCard.setClickable(false);
            silverCard.setAlpha(.5f);
        }
        else if (silverPurchased)
        {
            // Lock silver.
            silverCard.setClickable(false);
            silverCard.setAlpha(.5f);
        }
        // Hide waiting screen.
        showWaitScreen(false);
    }

    /**
     * Called when purchase activity is finished by whatever means.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Let the billing helper handle the result first.
        if (billingHelper != null && !billingHelper.handleActivityResult(requestCode, resultCode, data))
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onBackPressed()
    {
        Intent i = new Intent(PurchaseActivity.this, MainActivity.class);
        i.putExtra("MAIN_TEXT", mainText);
        if(goldPurchased)
            i.putExtra("GOLD_PACKAGE",true);
        else if (silverPurchased)
            i.putExtra("SILVER_PACKAGE",true);
        startActivity(i);

        finish();
    }

    /**
     * Initialises Purchase Activity depending on user.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase);

        mainText = getIntent().getStringExtra("MAIN_TEXT");

        // Start waiting screen on app-start.
        showWaitScreen(true);

        // Create rewarded ad at start
        loadRewardedAd();


        /*
         * Base64 encoded public key
         */
        String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

        billingHelper = new IabHelper(this, base64EncodedPublicKey);


        billingHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    showError("Problem setting up in-app billing: " + result);
                    return;
                }

                // Have we been disposed of in the meantime? If so, quit.
                if (billingHelper == null) return;

                // If all went well, try to query for inventory.
                billingHelper.queryInventoryAsync(inventoryListener);
            }
        });

        // Bind in-app billing service.
        Intent serviceIntent =
                new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        goldCard = (CardView) findViewById(R.id.gold_package_card);
        goldCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Set Waiting Screen to spin.
                showWaitScreen(true);

                // The device id is used as payload.
                String payload;
                payload = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                int mRequestCode = 10001;

                if (billingHelper != null)
                    billingHelper.launchPurchaseFlow(PurchaseActivity.this,
                        "gold_package_speaker", mRequestCode,
                        purchaseListener, payload);
            }
        });

        silverCard = (CardView) findViewById(R.id.silver_package_card);
        silverCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Set Waiting Screen to spin.
                showWaitScreen(true);

                // The device id is used as payload.
                String payload;
                // ANDROID_ID
                payload = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);

                int mRequestCode = 10001;

                if (billingHelper != null)
                    billingHelper.launchPurchaseFlow(PurchaseActivity.this,
                            "silver_package_speaker", mRequestCode,
                            purchaseListener, payload);
            }
        });

        CardView sessionCard = (CardView) findViewById(R.id.session_package_card);
        sessionCard.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // If there is no ad ready, initiate loading.
                if (!rewardedAd.isLoaded())
                {
                    loadRewardedAd();

                    // Show a loading dialog while waiting for ad to load.
                    progressDialog = ProgressDialog.show(PurchaseActivity.this,
                            getString(R.string.just_a_second), getString(R.string.loading_video));

                    // Inform inner class that video should be shown when loaded.
                    showAdWhenLoaded = true;
                }
                // Else if ad is already loaded, proceed.
                else
                    {
                    rewardedAd.show();

                    showAdWhenLoaded = false;
                }
                rewardedAd.setRewardedVideoAdListener(new RewardedVideoAdListener()
                {
                    @Override
                    public void onRewardedVideoAdLoaded()
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();

                        // Show the video once it is loaded, if requested.
                        if (showAdWhenLoaded)
                            rewardedAd.show();
                        showAdWhenLoaded = false;
                    }

                    @Override
                    public void onRewardedVideoAdFailedToLoad(int errorCode)
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onRewarded(RewardItem reward)
                    {
                        // If user watched the rewarded video to the end, the reward is granted.
                        Toast.makeText(PurchaseActivity.this,
                                getString(R.string.ads_deactivated_session),
                                Toast.LENGTH_LONG).show();
                        MainActivity.adsDisabled = true;
                        MainActivity.showAdsNotice = true;

                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onRewardedVideoAdOpened()
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onRewardedVideoStarted()
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onRewardedVideoAdClosed()
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }

                    @Override
                    public void onRewardedVideoAdLeftApplication()
                    {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                    }
                });
            }
        });
    }


    private void loadRewardedAd()
    {
        // Instantiate an instance of rewarded ad
        rewardedAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardedAd.loadAd("YOUR_AD_UNIT_ID",
                new AdRequest.Builder().build());
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (billingHelper != null)
        {
            billingHelper.dispose();
            billingHelper = null;
        }
        if (billingService != null)
            unbindService(serviceConnection);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

}
