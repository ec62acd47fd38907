package com.elladex.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.l;
import com.valderix.billing.BillingManager;
import com.valderix.billing.storage.PreferenceStore;
import com.valderix.billing.storage.PurchaseRecordDao;
import com.valderix.billing.storage.sync.MembershipFlow;
import com.valderix.billing.storage.sync.PendingRetryFlow;
import com.valderix.billing.storage.sync.PlayPurchaseFlow;
import com.valderix.billing.storage.sync.QueryPurchaseFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Purchases from product:// links, restore, the startup resend, resume, and the flows' result codes. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends FlowSupport {

    /**
     * The alert shown when a payment cannot be confirmed; several tests wait for exactly this
     * text.
     */
    private static final String UNPAID = "購入に失敗しました。しばらくしてから再度お試しください。";

    /**
     * The product id is encrypted the way the server expects, and the override must report the
     * link as handled.
     */
    private void click(String productId) throws Exception {
        assertTrue(client().shouldOverrideUrlLoading(webView(), "product://" + StubServer.encrypt(productId)));
    }

    /**
     * Synchronized because the server thread writes this map while the test reads it.
     */
    private StubServer.Purchase paid() {
        synchronized (server.purchases) {
            return server.purchases.values().stream().filter(p -> p.paid).findFirst().orElse(null);
        }
    }

    private boolean owned(String token) {
        return b_2.a(app).b().a().a("inapp").a().stream().anyMatch(p -> p.e().equals(token));
    }

    @Test
    public void unpaidFailsAndPaidIsVerifiedConsumedAndReported() throws Exception {
        launch();
        // This first tap is not paid, so the app queries the server, shows the unpaid alert, and
        // the server records nothing as paid.
        click("id_1500&ORDER1");
        waitFor("unpaid alert", () -> UNPAID.equals(alert()));
        assertTrue(received("/api/query"));
        assertNull(paid());

        b_2.payNextFlow();
        click("id_1500&ORDER2");
        waitFor("verified and consumed", () -> paid() != null && !owned(paid().token));
        assertEquals("ORDER2", paid().orderId);
        // The event is looked up by the order id the app sent to /api/purchase; its revenue of
        // 1500 matches id_1500.
        AdjustEvent event = event(new JSONObject(body("/api/purchase")).getString("order_id"));
        assertEquals("corrth", event.eventToken);
        assertEquals(1500.0, event.revenue, 0);
        assertEquals("JPY", event.currency);

        // a later tap in the same session starts its own flow
        ShadowAlertDialog.reset();
        // Each tap starts its own flow, seen as a sync body that carries the new product id.
        click("id_5800&ORDER3");
        waitFor("second flow", () -> UNPAID.equals(alert()));
        assertTrue(body("/api/sync").contains("id_5800"));
    }

    @Test
    public void monthlyIsBoughtAsSubsAndRestoreSendsItToTheMembershipCheck() throws Exception {
        verifiedStart();
        drain(); // the status answer brought the product lists
        int before = shadowOf(webView()).getReloadInvocations();
        b_2.payNextFlow();
        click("id_month_980&ORDER9");
        waitFor("consumed and reloaded", () -> shadowOf(webView()).getReloadInvocations() > before);
        String token = paid().token;
        int reloads = shadowOf(webView()).getReloadInvocations();
        // While the server is locked, the restore has to report to the page before any server
        // check can answer.
        synchronized (server) {
            // the server answers nothing meanwhile
            click("restore&x");
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("reported before the check", reloads, shadowOf(webView()).getReloadInvocations());
        }
        waitFor("restore reported", () -> shadowOf(webView()).getReloadInvocations() > reloads);
        // Each receipt is decrypted with the app's salt and iv and appended; the paid token has to
        // appear as purchase_data in one of them.
        JSONArray receipts = new JSONObject(body("/api/membership")).getJSONArray("receipt");
        String tokens = "";
        AesCipher cipher = new AesCipher(ServerConfig.salt, ServerConfig.iv);
        for (int i = 0; i < receipts.length(); i++) {
            tokens += new String(cipher.decrypt(receipts.getString(i)), "UTF-8");
        }
        assertTrue(tokens.contains("\"purchase_data\":\"" + token + "\""));
    }

    @Test
    public void startupResendsRecordsAndResumeTakesOwnedPurchases() throws Exception {
        PreferenceStore store = PreferenceStore.getInstance(app);
        store.setProductId("id_3000");
        store.setHash("h1");
        // The record takes the product id from the store when it is inserted, since the resend
        // after clear() still carries id_3000.
        new PurchaseRecordDao(app).insertRecord(12345L);
        store.clear();
        verifiedStart();
        waitFor("record resent", () -> received("/api/sync"));
        JSONObject sent = new JSONObject(body("/api/sync"));
        assertEquals("id_3000", sent.getString("product_id"));
        assertEquals("12345", sent.getString("purchased_at"));
        drain();

        // Three purchases are made in Play outside the app: a known product, an unknown id and a
        // subscription.
        l known = buy("id_5800", "inapp");
        l unknown = buy("id_1234", "inapp");
        l monthly = buy("id_month_1", "subs");
        // Resume takes the owned purchases; only the known one yields an ad event, with revenue
        // 5000 for id_5800.
        controller.pause().resume();
        AdjustEvent event = event(known.a());
        // Consumed before the asserts, so a failing assert cannot leave them owned for other
        // tests.
        consume(known, unknown, monthly);
        assertEquals("ld9a6g", event.eventToken);
        assertEquals(5000.0, event.revenue, 0);
        assertEquals("JPY", event.currency);
        assertNull(event(unknown.a()));
        assertNull(event(monthly.a()));
    }

    @Test
    public void flowsAnswerTheirResultCodes() {
        launch();
        BillingManager manager = activity.productManager;
        PreferenceStore.getInstance(app).setProductId("id_1500");
        PreferenceStore.getInstance(app).setHash("h50");
        PurchaseRecordDao records = new PurchaseRecordDao(app);
        records.insertRecord(1L);
        PendingRetryFlow retry = new PendingRetryFlow(activity, app, manager);
        // -1 shows the connection alert and keeps the record; 50 shows the start-failure alert and
        // deletes it.
        retry.dispatchResult(-1);
        assertEquals("サーバへの接続に失敗しました。しばらくしてから再度お試しください。", alert());
        assertEquals(1, records.queryAll().size());
        retry.dispatchResult(50);
        assertEquals("購入の開始に失敗しました。しばらくしてから再度お試しください。", alert());
        assertTrue(records.queryAll().isEmpty());

        new PlayPurchaseFlow(activity, app, manager).dispatchResult(0);
        assertTrue(alert().startsWith("Playストアより決済メールが届いている場合は"));

        ShadowAlertDialog.reset();
        QueryPurchaseFlow query = new QueryPurchaseFlow(activity, app, manager);
        // Code 1 shows no alert.
        query.dispatchResult(1);
        assertNull(alert());
        query.queryPurchase(1); // a hash the server never recorded gets an ERR code
        waitFor("ERR alert", () -> UNPAID.equals(alert()));
        assertTrue(body("/api/query").contains("\"hash\""));

        ShadowAlertDialog.reset();
        MembershipFlow membership = new MembershipFlow(activity, app, manager);
        // Codes 2 and 3 stay silent, while 1 and -1 each show their own alert.
        membership.dispatchResult(2);
        membership.dispatchResult(3);
        assertNull(alert());
        membership.dispatchResult(1);
        assertTrue(alert().startsWith("お客様は、各種有料サービスの申し込みをされておりません。"));
        membership.dispatchResult(-1);
        assertEquals("会員プランの再取に失敗しました。しばらくしてから再度お試しください。", alert());
    }
}
