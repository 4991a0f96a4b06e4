/*
 * Exercises Plugin's billing calls as Unity would make them, against BillingProcessor's listings
 * under Robolectric. Each test starts a fresh BillingActivity through Host and lists two products.
 * It then checks returned values together with the messages sent to Unity, running the main looper
 * between steps because replies arrive as posted messages. Purchases are completed by handing a
 * result for the started purchase screen back to BillingActivity.
 */
package com.talrovan.zenlelia;

import android.app.Activity;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.talrovan.zenlelia.iab.v3.BillingProcessor;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    BillingActivity activity;
    Plugin plugin;

    @Before
    public void startUnity()
    {
        activity = Host.start();
        plugin = Plugin.Instance();
        BillingProcessor.addListing("gold", "Gold Pack", 1.99, "USD");
        BillingProcessor.addListing("silver", "Silver Pack", 0.99, "EUR");
    }

    void startBilling()
    {
        plugin.StartBillingService("key");
        // Ten milliseconds of looper time lets the posted initialised message through. Clearing
        // the messages afterwards leaves tests counting only what their own calls send.
        Host.idle(10);
        UnityPlayer.sentMessages.clear();
    }

    /** Unity buys; the store's purchase screen is started from BillingActivity. */
    ShadowActivity.IntentForResult purchase(String productId)
    {
        plugin.PurchaseProduct(productId);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startBillingServiceTellsUnityWhenReadyAndRepeatCallsAreIgnored()
    {
        plugin.StartBillingService("key");
        BillingProcessor processor = plugin.billingProcessor;

        // Running, but with no message yet: the initialised callback is posted, so it arrives only
        // once the looper runs.
        assertTrue(plugin.isBillingProgressRunning());
        assertTrue(Host.messages().isEmpty());
        Host.idle(10);
        assertEquals(Collections.singletonList("AcmeFitPluginListener.billingInitialised_callback()"), Host.messages());

        // A second start, even with another key, keeps the first processor and sends no second
        // callback, so the count stays at one.
        plugin.StartBillingService("another key");
        Host.idle(10);
        assertSame(processor, plugin.billingProcessor);
        assertEquals(1, Host.messages().size());
    }

    @Test
    public void productPriceIsTheListingsPrice()
    {
        startBilling();

        assertEquals(1.99f, plugin.GetProductPrice("gold"), 0f);
        // An unknown product reads as 0 rather than failing.
        assertEquals(0f, plugin.GetProductPrice("unknown"), 0f);
    }

    @Test
    public void productPricesGivesTheFoundListingsJsonInTheOrderAsked()
    {
        startBilling();

        // Unknown ids are dropped, and the found listings keep the order asked, so silver comes
        // before gold.
        JsonObject prices = JsonParser.parseString(plugin.GetProductPrices("silver,unknown,gold")).getAsJsonObject();

        assertEquals(2, prices.getAsJsonArray("skus").size());
        JsonObject silver = prices.getAsJsonArray("skus").get(0).getAsJsonObject();
        assertEquals("silver", silver.get("productId").getAsString());
        assertEquals("EUR", silver.get("currency").getAsString());
        assertEquals("gold", prices.getAsJsonArray("skus").get(1).getAsJsonObject().get("productId").getAsString());
    }

    @Test
    public void noListingFoundGivesEmptyPricesAndTellsUnity()
    {
        startBilling();

        // With nothing found, an empty string comes back at once, and a failure code reaches Unity
        // after the looper runs.
        assertEquals("", plugin.GetProductPrices("none,nothing"));
        Host.idle(10);
        assertEquals(Collections.singletonList("AcmeFitPluginListener.getDetailsFailed_callback(4)"), Host.messages());
    }

    @Test
    public void callsBeforeBillingIsReadyGiveNothing()
    {
        // Before StartBillingService, and right after it before the looper has run, price reads 0,
        // prices are empty and a purchase starts no screen.
        assertEquals(0f, plugin.GetProductPrice("gold"), 0f);
        assertEquals("", plugin.GetProductPrices("gold"));
        plugin.PurchaseProduct("gold");

        plugin.StartBillingService("key");
        assertEquals(0f, plugin.GetProductPrice("gold"), 0f);
        plugin.PurchaseProduct("gold");

        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        Host.idle(10);
        assertEquals(Collections.singletonList("AcmeFitPluginListener.billingInitialised_callback()"), Host.messages());
    }

    @Test
    public void paidPurchaseGivesUnityTheDataAndSignature()
    {
        startBilling();
        BillingProcessor.markPaid("gold");

        ShadowActivity.IntentForResult screen = purchase("gold");
        // receiveResult delivers the result to BillingActivity under the request code the screen
        // was started with.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_OK, null);
        Host.idle(10);

        String message = Host.messages().get(0);
        assertTrue(message, message.startsWith("AcmeFitPluginListener.productPurchaseSucces_callback("));
        // The message carries the purchase JSON and a signature joined by three bars, so splitting
        // on the escaped bars gives exactly two parts.
        String[] payload = UnityPlayer.sentMessages.get(0)[2].split("\\|\\|\\|");
        assertEquals(2, payload.length);
        assertEquals("gold", JsonParser.parseString(payload[0]).getAsJsonObject().get("productId").getAsString());
        assertTrue(payload[1].length() > 0);
        assertTrue(plugin.billingProcessor.listOwnedProducts().contains("gold"));
    }

    @Test
    public void unpaidPurchaseGivesUnityABillingErrorAndOtherResultsGoPastTheProcessor()
    {
        startBilling();
        ShadowActivity.IntentForResult screen = purchase("silver");

        // A result under a different request code is not the processor's, so nothing reaches
        // Unity.
        shadowOf(activity).callOnActivityResult(screen.requestCode + 1, Activity.RESULT_CANCELED, null);
        Host.idle(10);
        assertTrue(Host.messages().isEmpty());

        // Cancelling the real purchase screen gives a billing error and leaves silver unowned.
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null);
        Host.idle(10);
        assertEquals(Collections.singletonList("AcmeFitPluginListener.billingError_callback(1)"), Host.messages());
        assertFalse(plugin.billingProcessor.listOwnedProducts().contains("silver"));
    }
}
