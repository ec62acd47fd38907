/*
 * Stand-in for the Play Billing library's BillingClient (obfuscated name "b_2"): not the real
 * library and no billing service. It answers unpaid: a billing flow reports that the user
 * cancelled and nothing is owned, unless a test has called payNextFlow() first. Owned purchases
 * and the history are kept process-wide, like the Play store keeps them. Every callback is posted
 * to the main looper, as the real client delivers them.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/** The billing client. */
public class b_2 {
    /** Owned (not yet consumed) purchases, by product type. */
    private static final Map<String, List<l>> OWNED = new HashMap<String, List<l>>();

    /** The purchase history, by product type. */
    private static final Map<String, List<m>> HISTORY = new HashMap<String, List<m>>();

    /** Whether the next billing flow pays. */
    private static boolean payNext = false;

    /** How many orders were made, for the order ids. */
    private static int orders = 0;

    /** The context the client is for. */
    private final Context context;

    /** The listener for billing flow outcomes. */
    private final s listener;

    /**
     * Made by a_2.a().
     *
     * @param context  the context
     * @param listener the listener for billing flow outcomes
     */
    b_2(final Context context, final s listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Gives a new builder of a client.
     *
     * @param context the context
     * @return the builder
     */
    public static a_2 a(final Context context) {
        return new a_2(context);
    }

    /** Test hook: makes the next billing flow pay instead of being cancelled. */
    public static synchronized void payNextFlow() {
        payNext = true;
    }

    /**
     * Sets up the connection; the listener hears code 0.
     *
     * @param stateListener the listener
     */
    public void a(final o stateListener) {
        post(new Runnable() {
            @Override
            public void run() {
                stateListener.a(new h(0));
            }
        });
    }

    /**
     * Queries product details: one per product id, of the parameters' type.
     *
     * @param params          the query parameters
     * @param detailsListener the listener
     */
    public void a(final r params, final o detailsListener) {
        final List<p> list = new ArrayList<p>();

        for (String sku : params.skus) {
            list.add(new p(sku, params.type));
        }

        post(new Runnable() {
            @Override
            public void run() {
                detailsListener.b(new h(0), list);
            }
        });
    }

    /**
     * Consumes the owned purchase of the parameters' token; the listener hears code 0.
     *
     * @param params          the consume parameters
     * @param consumeListener the listener
     */
    public void a(final j params, final o consumeListener) {
        synchronized (b_2.class) {
            for (List<l> owned : OWNED.values()) {
                Iterator<l> it = owned.iterator();

                while (it.hasNext()) {
                    if (it.next().e().equals(params.token)) {
                        it.remove();
                    }
                }
            }
        }

        post(new Runnable() {
            @Override
            public void run() {
                consumeListener.a(new h(0));
            }
        });
    }

    /**
     * Launches a billing flow. Its outcome goes to the client's listener: code 1 (user cancelled)
     * and no list, or, after payNextFlow(), code 0 and the new purchase.
     *
     * @param activity the activity
     * @param params   the flow parameters
     * @return code 0: the flow was launched
     */
    public h a(final Activity activity, final f params) {
        final h result;
        final List<l> list;

        synchronized (b_2.class) {
            if (payNext) {
                payNext = false;
                l purchase = newPurchase(params.details.sku);
                listOf(OWNED, params.details.type).add(purchase);
                listOf(HISTORY, params.details.type).add(new m(purchase.e(), purchase.f()));

                result = new h(0);
                list = new ArrayList<l>();
                list.add(purchase);
            } else {
                result = new h(1);
                list = null;
            }
        }

        if (listener != null) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.a(result, list);
                }
            });
        }

        return new h(0);
    }

    /**
     * Gives the owned purchases of a type, at once.
     *
     * @param type "inapp" or "subs"
     * @return the result holding the owned purchases
     */
    public PurchasesResult a(final String type) {
        synchronized (b_2.class) {
            return new PurchasesResult(new ArrayList<l>(listOf(OWNED, type)));
        }
    }

    /**
     * Queries the history of the purchases made of a type; the listener hears code 0 and the
     * records (m).
     *
     * @param type            "inapp" or "subs"
     * @param historyListener the listener
     */
    public void a(final String type, final n historyListener) {
        final List<m> list;

        synchronized (b_2.class) {
            list = new ArrayList<m>(listOf(HISTORY, type));
        }

        post(new Runnable() {
            @Override
            public void run() {
                historyListener.a(new h(0), list);
            }
        });
    }

    /** The owned purchases of a query, as b_2.a(String) gives them. */
    public static final class PurchasesResult {
        /** The owned purchases. */
        private final List<l> purchases;

        /**
         * Makes a result.
         *
         * @param purchases the owned purchases
         */
        PurchasesResult(final List<l> purchases) {
            this.purchases = purchases;
        }

        /**
         * Gives the owned purchases.
         *
         * @return the owned purchases
         */
        public List<l> a() {
            return purchases;
        }
    }

    /**
     * Makes a paid purchase of a product: a new order id and token, its JSON and the JSON's
     * signature (a Base64 SHA-256 digest of it, a plain value, not made with a key).
     *
     * @param sku the product id
     * @return the purchase
     */
    private l newPurchase(final String sku) {
        orders++;
        String orderId = String.format(Locale.US, "GPA.0000-0000-0000-%05d", orders);
        String token = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();

        String json;

        try {
            JSONObject object = new JSONObject();
            object.put("orderId", orderId);
            object.put("packageName", context.getPackageName());
            object.put("productId", sku);
            object.put("purchaseTime", time);
            // In Play's JSON, 0 means purchased (the purchase's c() answers 1).
            object.put("purchaseState", 0);
            object.put("purchaseToken", token);
            json = object.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }

        String signature;

        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            signature = Base64.encodeToString(
                    digest.digest(json.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }

        return new l(sku, orderId, json, 1, time, token, signature);
    }

    /**
     * Gives the live list of a type in a map, making it when there is none.
     *
     * @param map  OWNED or HISTORY
     * @param type the product type
     * @return the live list
     */
    private static <T> List<T> listOf(final Map<String, List<T>> map, final String type) {
        List<T> list = map.get(type);

        if (list == null) {
            list = new ArrayList<T>();
            map.put(type, list);
        }

        return list;
    }

    /**
     * Posts a callback to the main looper.
     *
     * @param callback the callback
     */
    private static void post(final Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
