/*
 * Serves as the one object Unity calls into for native web and PDF views, toasts, program screens
 * and in-app billing. Instance() lazily builds a shared object whose constructor reads
 * UnityPlayer.currentActivity, so the first call must come after that activity exists. View and
 * toast requests are posted to the UI thread, while billing calls act on the caller's thread
 * against the billingProcessor field. Results return to Unity asynchronously through
 * SendMessageToUnity.
 */
package com.talrovan.zenlelia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.talrovan.zenlelia.iab.v3.BillingProcessor;
import com.talrovan.zenlelia.iab.v3.SkuDetails;
import com.talrovan.zenlelia.iab.v3.TransactionDetails;
import com.talrovan.zenlelia.pdf.PdfActivity;
import com.talrovan.zenlelia.pdf.PdfScreen;
import com.talrovan.zenlelia.program.FitProgramActivity;
import com.talrovan.zenlelia.utils.Debug;
import com.talrovan.zenlelia.web.WebScreen;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class Plugin
{
	public static final String LOG_TAG = "Unity";
	static Plugin m_instance;

	/**
	 * LoadURL writes this and the queued runnable reads it later, so a runnable loads whichever
	 * URL was stored most recently when it actually runs.
	 */
	String m_url;

	// Screens
	WebScreen m_webScreen;
	PdfScreen m_pdfScreen;

    Context m_context;

	Resources m_resources;
	String m_resourcePackage;

	/**
	 * Stays null until StartBillingService finds the billing service available; BillingActivity
	 * reads it to route activity results, and nothing here resets it to null.
	 */
	public BillingProcessor billingProcessor = null;
			
	public static Plugin Instance()
	{
		if (m_instance == null)
		{
			m_instance = new Plugin();
		}
		return m_instance;
	}
	
	private Plugin()
	{
		Debug.Log("Plugin Constructed");
		m_webScreen = new WebScreen();
		m_pdfScreen = new PdfScreen();
		m_resources = UnityPlayer.currentActivity.getResources();
		m_resourcePackage = UnityPlayer.currentActivity.getPackageName();
	}

	/**
	 * Resolves a drawable by resource name rather than id; any failure is logged and yields null,
	 * so callers must check the result.
	 */
	public Drawable drawable(Activity act, String resourceName)
	{
		Drawable image = null;
		try
		{
			PackageManager manager = act.getPackageManager();
            Resources res = manager.getResourcesForApplication( m_resourcePackage );
            // getIdentifier returns 0 for an unknown name and getDrawable(0) then throws, so a
            // missing drawable ends in the catch block.
            int resID = res.getIdentifier(resourceName, "drawable", m_resourcePackage);
            image = res.getDrawable(resID);
		}
		catch (Exception e)
		{
			Log.d(LOG_TAG, "Drawable Error: " + e.getMessage() );
		}
		return image;
	}
	
	public void onActivityResult ( int requestCode, int resultCode, Intent data )
	{
	}

	public static void SendMessageToUnity( final String action, final String msg )
	{
		// Calls the Unity method "action" on the listener game object with "msg" as its argument

        final String unityListener = "AcmeFitPluginListener";
		// The message is posted to the UI thread, so this returns before Unity receives it; the
		// listener name must match a game object in the loaded scene.
		UnityPlayer.currentActivity.runOnUiThread( new Runnable()
		{
			public void run()
			{
				UnityPlayer.UnitySendMessage(unityListener, action, msg);
			}
		});
	}

	// =================================================================================
	// WEBVIEW
	// =================================================================================

	public void InitWebview()
	{
		// Display web view must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
				m_webScreen.Init(UnityPlayer.currentActivity);
            }
		});
	}

	public void LoadURL( final String url )
	{
		m_url = url;
		// Display web view must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
				m_webScreen.LoadURL( m_url );
            }
		});
	}

	public void ShowWebView()
	{
		// Display web view must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
				m_webScreen.ShowWebView();
            }
		});
	}

	public void HideWebView()
	{
		// Display web view must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() 
			{
				m_webScreen.HideWebView();
			}
		});
	}	
	
	public void DestoryWebView()
	{
		// Display web view must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
			public void run() 
			{
				m_webScreen.DestoryWebView();
			}
		});
	}

	public boolean IsWebViewVisible()
	{
		// Unlike the other web view calls, this reads state directly on the calling thread instead
		// of posting to the UI thread.
		return m_webScreen.IsWebViewVisible();
	}

	// =================================================================================
	// PDFVIEW
	// =================================================================================

	public void OpenPDF( final String url )
	{
		// Starting the activity must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run()
            {
				// OpenPDF launches a separate PdfActivity with the URL in the FILENAME_PARAM
				// extra, whereas OpenPDFScreen hands it to the embedded PdfScreen.
				Intent myIntent = new Intent(UnityPlayer.currentActivity, PdfActivity.class);
				myIntent.putExtra(PdfActivity.FILENAME_PARAM, url);
				UnityPlayer.currentActivity.startActivity(myIntent);
            }
		});
	}

	public void OpenPDFScreen( final String url )
	{
		// Display pdf screen must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run()
            {
				m_pdfScreen.Init(UnityPlayer.currentActivity, url);
            }
		});
	}

    public void OpenPogram( final String url )
    {
        // Toast and activity start must be run on UI thread
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run()
            {
                // The long toast is shown first, so it stays up while FitProgramActivity is
                // launched with the URL under its FILENAME_PARAM extra.
                Toast toast =  Toast.makeText(UnityPlayer.currentActivity, "Loading Program, please wait...", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();

                Intent myIntent = new Intent(UnityPlayer.currentActivity, FitProgramActivity.class);
                myIntent.putExtra(FitProgramActivity.FILENAME_PARAM, url);
                UnityPlayer.currentActivity.startActivity(myIntent);
            }
        });
    }

	public void Tester(final String text)
	{
		// Keyboard toggle must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
				InputMethodManager inputMgr = (InputMethodManager)UnityPlayer.currentActivity.getSystemService( Context.INPUT_METHOD_SERVICE );
				// toggleSoftInput flips the keyboard, showing it if hidden and hiding it if shown,
				// so each call reverses the previous one.
				inputMgr.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
		});
	}

	// =================================================================================
	// TOAST
	// =================================================================================

	public void ShowToast(final String msg, final boolean isShort)
	{
		// Toast must be run on UI thread
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() 
            {
				// Display Toast
                Toast toast =  Toast.makeText(UnityPlayer.currentActivity, msg, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
		});
	}

	// =================================================================================
	// IN APP PURCHASE
	// =================================================================================

	public boolean isBillingProgressRunning()
	{
		// Reports only that a processor object exists, not that it finished initializing;
		// PurchaseProduct and the price methods check isInitialized() as well.
		return billingProcessor != null;
	}

	public void StartBillingService( final String licenceKey )
	{
		Debug.Log("StartBillingService");
		// The early return keeps a second call from replacing the processor and its handler; a
		// failed availability check leaves the field null, so retrying works.
		if (billingProcessor != null)
		{
			return;
		}

	    if (!BillingProcessor.isIabServiceAvailable(UnityPlayer.currentActivity)) {
	        Debug.Log("BillingService Failed");
            // Unity gets an empty message here and no processor is created.
            SendMessageToUnity( "billingInitialiseFailed_callback", "" );

	    } else {
	        Debug.Log("BillingService Available");
            // The handler maps billing events to Unity callback names; error codes travel as
            // decimal strings, e.g. 7 becomes "7".
            billingProcessor = new BillingProcessor(UnityPlayer.currentActivity, licenceKey, null, new BillingProcessor.IBillingHandler() {
                @Override
                public void onProductPurchased(String productId, TransactionDetails details) {
                    Log.d(LOG_TAG, "BillingService-onProductPurchased: " + productId);
                    // Response data and signature are joined with "|||", so data D and signature S
                    // arrive as "D|||S" and the receiver splits on that separator.
                    SendMessageToUnity( "productPurchaseSucces_callback", "" + details.purchaseInfo.responseData + "|||" + details.purchaseInfo.signature);
                }
                @Override
                public void onBillingError(int errorCode, Throwable error) {
                    Debug.Log("BillingService onBillingError: " + errorCode + " " + (error != null ? error.getMessage() : "") );
                    SendMessageToUnity( "billingError_callback", Integer.toString(errorCode));
                }

                @Override
                public void onDetailsFailed(int errorCode) {
                    Debug.Log("BillingService onDetailsFailed: " + errorCode);
                    SendMessageToUnity( "getDetailsFailed_callback", Integer.toString(errorCode));
                }

                @Override
                public void onBillingInitialized() {
                    Debug.Log("BillingService Initialized");
                    SendMessageToUnity( "billingInitialised_callback","");
                }
                // Restored purchases are only logged here; Unity receives no message for this
                // event.
                @Override
                public void onPurchaseHistoryRestored() {
                    // called for purchase history restored
                    for(String sku : billingProcessor.listOwnedProducts())
                        Log.d(LOG_TAG, "Owned Managed Product: " + sku);

                }

            });
        }

	}

	public void PurchaseProduct(String name)
	{
	    if (billingProcessor != null && billingProcessor.isInitialized()) {
	        billingProcessor.purchase(UnityPlayer.currentActivity, name);

	    } else {
            // Also reached when the processor exists but isn't initialized yet; no purchase starts
            // and Unity is not notified.
            Log.d(LOG_TAG, "BillingProcessor is null");
	    }

	}

	public float GetProductPrice(String name)
	{
	    // 0.0f doubles as the result for a missing processor, an uninitialized one, or an unknown
	    // SKU.
	    float price = 0.0f;
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            SkuDetails sku = billingProcessor.getPurchaseListingDetails(name);
            if(sku == null) {
                Log.d(LOG_TAG, "sku is null: " + name);
            } else {
                Log.d(LOG_TAG, "sku: " + name + " : " + sku.toString());
                // priceValue is converted through its string form, so a value that prints as 4.99
                // is parsed back to 4.99f.
                price = Float.valueOf(String.valueOf(sku.priceValue));
            }
        } else {
            Log.d(LOG_TAG, "BillingProcessor is null");
        }
	    return price;
	}

    public String GetProductPrices(String skuIds)
    {
        Log.d(LOG_TAG, "GetProductPrices-productIdsString: " + skuIds);
        // An empty string is returned both when no processor is ready and when no listings come
        // back.
        String jsonListings = "";
        if (billingProcessor != null && billingProcessor.isInitialized()) {
            // Ids are split on commas without trimming, so "a,b" yields a and b while "a, b"
            // yields a and " b"; an empty string yields one empty id.
            String idsArray[] = skuIds.split(",");
            ArrayList<String> idList = new ArrayList<String>();
            for (int i = 0; i < idsArray.length; i = i + 1 ) {
                idList.add(idsArray[i]);
            }
            Log.d(LOG_TAG, "idList " + idList.size());
            // This listing query runs on the calling thread; FetchProductPricesAsync is the path
            // that runs it off the UI thread.
            List<SkuDetails> skus = billingProcessor.getPurchaseListingDetails(idList);

            if (skus == null || skus.size() < 1) {
                Log.d(LOG_TAG, "sku are null or 0");
            } else {
                jsonListings = "{\"skus\":[";
                for (SkuDetails sku : skus) {
                    jsonListings = jsonListings + sku.toJson() + ",";
                }
                // Each listing was followed by a comma and the loop ran at least once, so cutting
                // the last character is sound; listings A and B give {"skus":[A,B]}.
                jsonListings = jsonListings.substring(0,jsonListings.length() - 1);
                jsonListings = jsonListings + "]}";
            }
        } else {
            Log.d(LOG_TAG, "BillingProcessor is null");
        }
        return jsonListings;
    }


    // Fetches the listings on a background thread and only logs the result
    public void FetchProductPricesAsync(final String productIdsString)
    {
        // AsyncTask.execute queues the runnable on AsyncTask's serial background executor, so
        // calls run one after another off the UI thread.
        AsyncTask.execute( new Runnable()
        {
            @Override
            public void run()
            {
                String json = GetProductPrices(productIdsString);
                Log.d(LOG_TAG, "json is" + json);
            }
        });

    }

	// =================================================================================
	// OTHER
	// =================================================================================

	private void showToast( String msg )
	{
		Log.d(Plugin.LOG_TAG, "toast: " + msg);
		Toast toast = Toast.makeText(UnityPlayer.currentActivity, msg, Toast.LENGTH_LONG);
		toast.show();
	}
}
