/*
 * These tests cover Store against the billing service that Host.billing exposes. They check
 * receiver registration across start, pause and resume; product queries and their failure once
 * disconnected; and the purchase result path through onActivityResult. They also cover reporting
 * of owned purchases and consumption. Store does much of its work on a purchase thread fed by
 * purchaseQueue, so checks either poll with Host.await or call drain before reading engine calls.
 */
package com.evrevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.evrevel.engine.Engine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(Host.class)
public class StoreTest {
    /**
     * This is the broadcast Store registers for while listening. listening() asks the application
     * shadow whether any receiver matches it.
     */
    static final Intent PURCHASES_UPDATED = new Intent("com.android.vending.billing.PURCHASES_UPDATED");
    @Rule
    public final Host.App app = new Host.App();

    @Before
    public void start() throws Exception {
        // Every test waits for the service to bind first; calls made before that would find no
        // service.
        Host.await(() -> Store.iabService != null);
    }

    static Engine.Call awaitCall(String name, int count) throws InterruptedException {
        // This waits until at least count calls of that name have arrived, then returns the latest
        // one.
        Host.await(() -> Engine.calls(name).size() >= count);
        return Engine.last(name);
    }

    /** Waits until the purchase thread has run every task queued so far. */
    static void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // The latch task goes in behind everything already queued. The assertion fails the test if
        // it has not run within five seconds.
        Store.purchaseQueue.put(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    static boolean listening() {
        return shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(PURCHASES_UPDATED);
    }

    @Test
    public void purchasesReceiverListensWhileStartedAndResumed() throws Exception {
        Store.start();
        // Waiting for resumingPurchases to turn false keeps the initial resume from racing the
        // purchase made below.
        Host.await(() -> Store.isListening && !Store.resumingPurchases);
        assertTrue(listening());
        // Buying in the billing service and then broadcasting the update makes Store re-read its
        // owned purchases and report "star".
        Host.billing.completeBuy("star");
        RuntimeEnvironment.getApplication().sendBroadcast(PURCHASES_UPDATED);
        assertEquals("star", awaitCall("Store.purchaseSucceeded", 1).args[0]);
        // Pausing unregisters the receiver. Resuming and stopping afterwards leave Store as the
        // next test expects.
        app.controller.pause();
        assertFalse(listening());
        app.controller.resume();
        Store.stop();
        Host.idle();
    }

    @Test
    public void productsComeInBatchesAndFailWithoutBilling() throws Exception {
        String[] skus = new String[22];
        for (int i = 0; i < skus.length; i++) {
            skus[i] = "sku" + i;
            // Only 21 of the 22 ids are sold. The unknown id is dropped from the answer, so 21
            // come back, in the order asked.
            if (i < 21) {
                Host.billing.addProduct(skus[i], "$1.99", 1990000 + i * 1000, "USD");
            }
        }
        Store.getProducts(5L, skus);
        Object[] args = awaitCall("Store.onGetProducts", 1).args;
        assertEquals(5L, args[0]);
        assertEquals(21, ((String[]) args[1]).length);
        assertEquals("sku20", ((String[]) args[1])[20]);
        assertEquals("$1.99", ((String[]) args[2])[0]);
        // Prices are reported as micros divided by 1000: sku20 has 1990000 + 20·1000 = 2010000
        // micros, which gives 2010.
        assertEquals(2010L, ((long[]) args[3])[20]);
        assertEquals("USD", ((String[]) args[4])[0]);

        // After a disconnect, products and purchases fail at once, without the purchase thread,
        // with code 1. That is why these checks need no waiting.
        Store.connection.onServiceDisconnected(null);
        Store.getProducts(6L, skus);
        assertArrayEquals(new Object[] { 6L, 1 }, Engine.last("Store.onGetProductsError").args);
        Store.purchase(7L, "sku0");
        assertArrayEquals(new Object[] { 7L, 1 }, Engine.last("Store.onPurchaseError").args);
        assertEquals("Play", Store.getName());
    }

    @Test
    public void purchaseResultsOwnedItemsResumeAndConsume() throws Exception {
        Activity activity = app.controller.get();
        Host.billing.addProduct("gem", "$0.99", 990000, "USD");
        Host.billing.addProduct("coin", "$0.99", 990000, "USD");

        Store.purchase(1L, "gem");
        // purchaseAction takes the call's id once the buy flow has been launched, and the test's
        // result is only matched to it after that point.
        Host.await(() -> Store.purchaseAction == 1L);
        Intent paid = Host.billing.completeBuy("gem");
        activity.onActivityResult(Store.REQUEST_CODE, android.app.Activity.RESULT_OK, paid);
        Object[] bought = Engine.last("Store.onPurchase").args;
        assertEquals(1L, bought[0]);
        // The purchase data from the result comes back at index 3. Index 2 is the value later
        // passed to consume.
        assertEquals(paid.getStringExtra(Store.INAPP_PURCHASE_DATA), bought[3]);

        Store.purchase(2L, "coin");
        Host.await(() -> Store.purchaseAction == 2L);
        // A cancelled result reports onPurchaseCancelled. A RESULT_OK carrying response code 6 is
        // reported as an error with code 2.
        activity.onActivityResult(Store.REQUEST_CODE, android.app.Activity.RESULT_CANCELED, new Intent().putExtra(Store.RESPONSE_CODE, 1));
        assertEquals(2L, Engine.last("Store.onPurchaseCancelled").args[0]);
        Store.purchase(3L, "coin");
        Host.await(() -> Store.purchaseAction == 3L);
        activity.onActivityResult(Store.REQUEST_CODE, android.app.Activity.RESULT_OK, new Intent().putExtra(Store.RESPONSE_CODE, 6));
        assertArrayEquals(new Object[] { 3L, 2 }, Engine.last("Store.onPurchaseError").args);

        // Already owned: reported from the owned purchases.
        Store.purchase(4L, "gem");
        // The service answers that gem is already owned, so Store reports the owned purchase
        // instead of starting a buy, with the same index-2 value as before.
        assertEquals(bought[2], awaitCall("Store.onPurchase", 2).args[2]);

        // Reported once, and only after finish.
        Store.resumePurchases();
        // Before finish, a resume reports nothing. After finish, two resumes and a consume
        // together give exactly one purchaseSucceeded.
        drain();
        assertEquals(0, Engine.calls("Store.purchaseSucceeded").size());
        Store.finish("gem");
        Store.resumePurchases();
        drain();
        Store.resumePurchases();
        Store.consume("gem", (String) bought[2]);
        drain();
        assertEquals(1, Engine.calls("Store.purchaseSucceeded").size());
        assertEquals("gem", Engine.last("Store.purchaseSucceeded").args[0]);
        // Consuming removed gem from the billing service, so its owned list is now empty.
        assertTrue(Host.billing.getPurchases(3, "", Store.INAPP, null).getStringArrayList(Store.INAPP_PURCHASE_ITEM_LIST).isEmpty());
    }
}
