/*
 * Runs BillingManager operations against a BillingClient stocked with addProduct and reads their
 * reports, which are spec strings parsed with IcoApp's helpers. run polls until the status leaves
 * a set of in-progress values. The tests cover product queries in both client modes, a purchase
 * and an owned-items query, and paused, offline and unknown ids. After each test the store goes
 * back to supporting product details and BillingManager is reset, so no client mode or report
 * leaks between tests.
 */
package it.velreto.icolib;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient;

import org.junit.After;
import org.junit.Test;

public class BillingTest extends IcoTestBase {

    @After
    public void storeDefaults() {
        BillingClient.setProductDetailsSupported(true);
        BillingManager.reset();
    }

    /** Runs the operation as the engine does and waits until its report carries a final status. */
    private static String run(String id, int type, String productId) throws InterruptedException {
        BillingManager manager = new BillingManager(id, type);
        manager.setProductId(productId);
        manager.connect();
        String report = BillingManager.getReport(id);
        // Polls up to 300 times at 10 ms, about 3 seconds, while the status is one of those
        // listed. An empty report gives -1 and ends the loop at once.
        for (int i = 0; i < 300 && java.util.List.of(10, 11, 20, 30, 31, 32).contains(status(report)); i++) {
            Thread.sleep(10);
            idle();
            report = BillingManager.getReport(id);
        }
        return report;
    }

    private static int status(String report) {
        return IcoApp.iMain_ParseStringGetInt(report, "Status", -1);
    }

    @Test
    public void productQueryReportsTheProduct() throws Exception {
        BillingClient.addProduct("pro", "Pro", "All\nfeatures", "1,99 EUR");
        String report = run("q", 1, "pro");
        assertEquals(21, status(report));
        assertEquals("pro", IcoApp.iMain_ParseStringGetString(report, "productId", ""));
        assertEquals("Pro", IcoApp.iMain_ParseStringGetString(report, "title", ""));
        // The newline in the stocked description does not appear in the report: "All\nfeatures" is
        // read back as "Allfeatures".
        assertEquals("Allfeatures", IcoApp.iMain_ParseStringGetString(report, "description", ""));
        assertEquals("1,99 EUR", IcoApp.iMain_ParseStringGetString(report, "price", ""));
        // Mode 0 is reported while product details are supported; the next test shows mode 1
        // without them.
        assertEquals(0, BillingManager.getClientMode());
        assertEquals(23, status(run("q", 1, "unknown")));
    }

    @Test
    public void skuDetailsModeAndThePurchaseFlow() throws Exception {
        BillingClient.setProductDetailsSupported(false);
        BillingClient.addProduct("gold", "Gold", "Coins", "0,99 EUR");
        String report = run("gold", 1, "gold");
        assertEquals(1, BillingManager.getClientMode());
        assertEquals(21, status(report));
        assertEquals("Gold", IcoApp.iMain_ParseStringGetString(report, "title", ""));
        String cancelled = run("buy", 3, "gold");
        assertEquals(48, status(cancelled));
        assertEquals(1, IcoApp.iMain_ParseStringGetInt(cancelled, "StatusOS", -1));
        assertEquals(47, status(run("owned", 2, null)));
    }

    @Test
    public void pausedNoNetworkAndUnknownIds() throws Exception {
        // An id that never ran gives an empty report, not null.
        assertEquals("", BillingManager.getReport("nobody"));
        BillingManager paused = new BillingManager("p", 2);
        // The id is paused before connect, so status 3 is already in the report without polling.
        BillingManager.setPaused("p", true);
        paused.connect();
        assertEquals(3, status(BillingManager.getReport("p")));
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // With no active network the query ends with status 2.
        org.robolectric.Shadows.shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals(2, status(run("offline", 1, "pro")));
    }
}
