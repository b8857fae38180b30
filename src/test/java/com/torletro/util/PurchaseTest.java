/*
 * Opens Home, clicks the shopping cart and presses dialog buttons found by their text with
 * FaceGridTest.click. The price comes from IabHelper.offerSkuForTest. tearDown clears the helper
 * and sets InAppPurchaseManager's instance field to null, so each test starts with no offered
 * price and builds a new manager.
 */
package com.torletro.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;

import com.billing.iab.helper.util.IabHelper;
import com.torletro.face.FaceGridTest;
import com.torletro.launch.AppTestRunner;
import com.torletro.launch.Page;
import com.torletro.layout.LayoutManager;
import com.torletro.powerdvd.PMA140804_01.R;
import com.torletro.spark.billing.InAppPurchaseManager;
import com.torletro.wonton.VideoPositionPreferences;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/** Job 43: Home's shopping cart asks the price and offers the upgrade; the billing stand-in leaves it unpaid. */
@RunWith(AppTestRunner.class)
public class PurchaseTest {

    @After
    public void tearDown() {
        IabHelper.clearForTest();
        // The singleton is cleared by reflection because nothing public resets it.
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "instance", null);
    }

    @Test
    public void cartShowsThePriceAndUpgradeEndsUnpaid() throws Exception {
        Page page = Page.start(null);
        // Offered before Home is pushed, so the cart's query can find the price.
        IabHelper.offerSkuForTest(InAppPurchaseManager.skuId, "$1.99");
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        // Idling the main looper runs the posted view work before the cart is looked up.
        ShadowLooper.idleMainLooper();

        View cart = page.activity.findViewById(R.id.imageButtonShoppingCart);
        assertEquals(View.VISIBLE, cart.getVisibility());
        cart.performClick();
        ShadowLooper.idleMainLooper();
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(offer.isShowing());
        // The button text is the Upgrade string followed by " ($1.99)", the price passed in above.
        String upgrade = page.activity.getString(R.string.Upgrade) + " ($1.99)";
        assertTrue(FaceGridTest.click(offer.getWindow().getDecorView(), upgrade));
        ShadowLooper.idleMainLooper();

        // the store turns the buy down: not upgraded, the offer comes again, the cart stays
        assertFalse(VideoPositionPreferences.getInstance(page.activity).isDTSEnable());
        Dialog again = ShadowDialog.getLatestDialog();
        // A new dialog, not the first one shown again.
        assertNotSame(offer, again);
        assertTrue(again.isShowing());
        assertEquals(View.VISIBLE, cart.getVisibility());
        // the offer shown again names the price once, as the first did
        assertTrue(FaceGridTest.click(again.getWindow().getDecorView(), upgrade));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void withoutAPriceTheOfferStillComesAndNoThanksClosesIt() throws Exception {
        Page page = Page.start(null);
        LayoutManager layout = page.js("HUFLAYOUTMANAGER");
        layout.pushView("Home");
        ShadowLooper.idleMainLooper();
        View cart = page.activity.findViewById(R.id.imageButtonShoppingCart);

        // the store lists no price: the offer shows the plain Upgrade button
        cart.performClick();
        ShadowLooper.idleMainLooper();
        Dialog offer = ShadowDialog.getLatestDialog();
        View dialog = offer.getWindow().getDecorView();
        assertTrue(FaceGridTest.click(dialog, page.activity.getString(R.string.no_thanks)));
        ShadowLooper.idleMainLooper();
        assertFalse(offer.isShowing());
        // the failed query does not leave the helper busy: the cart asks again
        cart.performClick();
        ShadowLooper.idleMainLooper();
        Dialog second = ShadowDialog.getLatestDialog();
        assertNotSame(offer, second);
        // The second offer has the plain Upgrade button again, and pressing it leaves the flag
        // false.
        assertTrue(FaceGridTest.click(second.getWindow().getDecorView(), page.activity.getString(R.string.Upgrade)));
        ShadowLooper.idleMainLooper();
        assertFalse(VideoPositionPreferences.getInstance(page.activity).isDTSEnable());
    }
}
