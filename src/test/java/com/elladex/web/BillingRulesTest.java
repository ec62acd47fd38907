/*
 * Checks the rules the purchase flows rest on, using the stub server and the "user" preferences.
 * The rules are how a status reply becomes a code, which stored product lists give a product its
 * type, how the digest and decoded product ids are made, and which saved record matches a
 * purchase. Each test builds its own helpers over the app context and first sets up the
 * preferences or records it needs.
 */
package com.elladex.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.l;
import com.valderix.billing.ProductHelper;
import com.valderix.billing.storage.PreferenceStore;
import com.valderix.billing.storage.PurchaseRecordDao;
import com.valderix.billing.storage.ReceiptBuilder;
import com.valderix.config.PreferenceReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashSet;

import server.StubServer;

/** The rules the purchase flows rest on: status parsing, product types, digest, ids, record lookup. */
@RunWith(RobolectricTestRunner.class)
public class BillingRulesTest extends FlowSupport {

    @Test
    public void membershipStatusParsing() {
        ReceiptBuilder receipts = new ReceiptBuilder(app);
        // Text that is not a JSON object, empty or not, is expected to give -1; the three objects
        // below pin the code each mix of entries gives.
        assertEquals(-1, receipts.parseStatus(""));
        assertEquals(-1, receipts.parseStatus("e"));
        assertEquals(0, receipts.parseStatus("{\"0\":\"0\",\"1\":\"-5\",\"2\":\"e\"}"));
        assertEquals(2, receipts.parseStatus("{\"0\":\"1\",\"1\":\"x\"}"));
        assertEquals(3, receipts.parseStatus("{\"0\":\"e\",\"1\":2}"));
    }

    @Test
    public void productTypesDigestAndIds() throws Exception {
        ProductHelper helper = new ProductHelper();
        PreferenceReader config = new PreferenceReader(app);
        // With no lists stored yet, an id has no type.
        assertEquals("", helper.getProductType("s_m", config));
        // These are the same three lists UserStatusTask stores from the server's reply.
        prefs().edit().putStringSet("subscriptions", new HashSet<String>(Arrays.asList("s_m", "s_p", "s_x")))
                .putStringSet("monthlyProducList", new HashSet<String>(Arrays.asList("s_m", "i_m")))
                .putStringSet("premiumProductList", new HashSet<String>(Arrays.asList("s_p"))).commit();
        assertEquals("m", helper.getProductType("s_m", config));
        assertEquals("pr", helper.getProductType("s_p", config));
        // An id gets a type only when it is in "subscriptions" and also in one of the other two
        // lists: s_x is in no other list, and i_m is not a subscription.
        assertEquals("", helper.getProductType("s_x", config));
        assertEquals("", helper.getProductType("i_m", config));

        // loadKeys must run first, because the digest appends ServerConfig.key as UTF-8 text to
        // the decimal number; the expected value is that SHA-256 as 64 lowercase, zero-padded hex
        // digits.
        ServerConfig.loadKeys();
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(("42" + new String(ServerConfig.key, "UTF-8")).getBytes("UTF-8"));
        assertEquals(String.format("%064x", new BigInteger(1, digest)), helper.computeDigest(42L, app));

        assertArrayEquals(new String[] {"id_1500", "ORDER1"},
                helper.decodeProductId("product://" + StubServer.encrypt("id_1500&ORDER1")));
        assertArrayEquals(new String[] {"plain", "x"}, helper.decodeProductId("product://plain&x"));
    }

    @Test
    public void findRecordsTakesTheLatestRowOfTheProductAtOrBeforeThePurchase() {
        l bought = buy("id_9800", "inapp");
        consume(bought);
        long time = bought.d();
        PreferenceStore store = PreferenceStore.getInstance(app);
        PurchaseRecordDao records = new PurchaseRecordDao(app);
        // insertRecord saves whatever product id and hash the store holds at that moment, so the
        // calls just before it set up each row.
        store.setProductId("id_3000");
        store.setHash("other product");
        records.insertRecord(time - 10);
        store.setProductId("id_9800");
        store.setHash("later");
        records.insertRecord(time + 10);
        // A row of another product before the value and a row of this product after it both fail
        // to match.
        assertTrue(records.findRecords(bought).isEmpty());
        store.setHash("earlier");
        records.insertRecord(time - 100);
        store.setHash("at purchase");
        records.insertRecord(time);
        store.setHash("before");
        records.insertRecord(time - 50);
        // Of the three rows at or before the value, inserted out of order, the one at it wins, so
        // the pick goes by stored time rather than insertion order.
        assertEquals("at purchase", records.findRecords(bought).get(0).get("hash"));
    }
}
