// Stand-in for Google Play Billing's BillingClient: no Play Store here. Setup always succeeds,
// purchases live in a process-wide list that only tests fill (recordPurchaseForTest), and a
// purchase flow can never take a payment, so the app stays unpaid.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";

        private SkuType() {
        }
    }

    private static final Object LOCK = new Object();
    /** Every purchase recorded in this process; all are of type "inapp". */
    private static final List<Purchase> PURCHASES = new ArrayList<>();
    /** Clients whose setup finished and that have not been ended. */
    private static final List<BillingClient> CONNECTED = new ArrayList<>();

    private static final int DISCONNECTED = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED_STATE = 2;
    private static final int CLOSED = 3;

    private final PurchasesUpdatedListener listener;
    private volatile int state = DISCONNECTED;

    protected BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context context;
        private boolean pendingPurchasesEnabled;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            pendingPurchasesEnabled = true;
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            if (!pendingPurchasesEnabled) {
                throw new IllegalArgumentException("Support for pending purchases must be enabled. Enable this by calling 'enablePendingPurchases()' on BillingClientBuilder.");
            }
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return state == CONNECTED_STATE;
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        if (state == CONNECTED_STATE) {
            post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, "")));
            return;
        }
        state = CONNECTING;
        // Setup is only a main-looper post and never reports a lost connection, whereas the real
        // client binds to the Play Store service and can call onBillingServiceDisconnected.
        post(() -> {
            // endConnection while setup was running closes the client without a setup answer.
            if (state != CONNECTING) {
                return;
            }
            synchronized (LOCK) {
                state = CONNECTED_STATE;
                CONNECTED.add(this);
            }
            stateListener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        synchronized (LOCK) {
            state = CLOSED;
            CONNECTED.remove(this);
        }
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        if (!isReady()) {
            return new Purchase.PurchasesResult(notConnected(), new ArrayList<>());
        }
        List<Purchase> found = new ArrayList<>();
        // Any type other than inapp gives an empty OK result, whereas the real client asks the
        // Play Store for purchases of that type.
        if (SkuType.INAPP.equals(skuType)) {
            synchronized (LOCK) {
                found.addAll(PURCHASES);
            }
        }
        return new Purchase.PurchasesResult(result(BillingResponseCode.OK, ""), found);
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener responseListener) {
        final BillingResult answer;
        final List<SkuDetails> details = new ArrayList<>();
        if (!isReady()) {
            answer = notConnected();
        } else {
            answer = result(BillingResponseCode.OK, "");
            for (String sku : params.getSkusList()) {
                // Makes details for every requested SKU, known or not, whereas the real client
                // returns only products the Play Store offers.
                details.add(new SkuDetails(sku, params.getSkuType()));
            }
        }
        post(() -> responseListener.onSkuDetailsResponse(answer, details));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final BillingResult answer = isReady()
                ? result(BillingResponseCode.BILLING_UNAVAILABLE,
                        "No Play Store here: no payment can be taken for " + params.getSkuDetails().getSku())
                : notConnected();
        // Shows no purchase screen and posts the same failure to the purchases listener with a
        // null list, unlike the real client, which opens Play's purchase screen when ready.
        post(() -> listener.onPurchasesUpdated(answer, null));
        return answer;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params,
                                    final AcknowledgePurchaseResponseListener responseListener) {
        BillingResult answer = notConnected();
        if (isReady()) {
            answer = result(BillingResponseCode.ITEM_NOT_OWNED,
                    "No purchase with token " + params.getPurchaseToken());
            synchronized (LOCK) {
                for (Purchase purchase : PURCHASES) {
                    if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.markAcknowledged();
                        answer = result(BillingResponseCode.OK, "");
                        break;
                    }
                }
            }
        }
        final BillingResult finalAnswer = answer;
        post(() -> responseListener.onAcknowledgePurchaseResponse(finalAnswer));
    }

    /**
     * Test hook: only tests call this, nothing in the app. Records a purchase of type "inapp"
     * for the whole process (queryPurchases returns it) and reports it, with an OK result, to the
     * PurchasesUpdatedListener of every connected client, on the main thread.
     */
    public static void recordPurchaseForTest(final Purchase purchase) {
        List<BillingClient> clients;
        synchronized (LOCK) {
            PURCHASES.add(purchase);
            clients = new ArrayList<>(CONNECTED);
        }
        for (final BillingClient client : clients) {
            post(() -> client.listener.onPurchasesUpdated(
                    result(BillingResponseCode.OK, ""), Collections.singletonList(purchase)));
        }
    }

    /** Test hook: only tests call this, nothing in the app. Forgets every recorded purchase. */
    public static void resetForTest() {
        synchronized (LOCK) {
            PURCHASES.clear();
        }
    }

    private static BillingResult notConnected() {
        return result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing client is not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
