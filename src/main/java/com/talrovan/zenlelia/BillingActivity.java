/*
 * Sends each activity result to the processor StartBillingService stored on the Plugin singleton,
 * falling back to Unity's handling.
 */
package com.talrovan.zenlelia;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerActivity;

// Routes activity results to the billing processor before Unity gets them
public class BillingActivity extends UnityPlayerActivity {

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Log.d(Plugin.LOG_TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + intent);
		// Instance() builds the singleton on first use; without a processor, results go straight
		// to the superclass.
		if (Plugin.Instance().billingProcessor != null && Plugin.Instance().billingProcessor.handleActivityResult(requestCode, resultCode, intent))
		 {
			Log.d(Plugin.LOG_TAG, "onActivityResult handled by IABUtil.");
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, intent);
		}
	}
}
