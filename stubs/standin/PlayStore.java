// Stand-in for the Google Play store's in-app billing service (v3 Bundle API): sells the products a test gives it.
package standin;

import android.app.Activity;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayStore extends IInAppBillingService.Stub {
    private final Context _context;
    private final Map<String, JSONObject> _products = new LinkedHashMap<>();
    private final Map<String, JSONObject> _owned = new LinkedHashMap<>(); // sku -> purchase data
    private String _pendingSku;
    private boolean _paid;
    private int _orderCounter;

    public PlayStore(Context context) {
        _context = context;
    }

    public synchronized void sell(String sku, String price, long priceAmountMicros, String currencyCode, String title) {
        try {
            _products.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("price", price)
                    .put("price_amount_micros", String.valueOf(priceAmountMicros))
                    .put("price_currency_code", currencyCode).put("title", title).put("description", title));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public synchronized void setPaid(boolean paid) {
        _paid = paid;
    }

    @Override
    public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<>();
        List<String> skus = skusBundle == null ? null : skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus != null) {
            for (String sku : skus) {
                if (_products.containsKey(sku)) details.add(_products.get(sku).toString());
            }
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("DETAILS_LIST", details);
        return result;
    }

    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle result = new Bundle();
        if (!_products.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 4);
        } else if (_owned.containsKey(sku)) {
            result.putInt("RESPONSE_CODE", 7);
        } else {
            Intent intent = new Intent("com.android.vending.billing.PURCHASE").putExtra("sku", sku);
            result.putInt("RESPONSE_CODE", 0);
            result.putParcelable("BUY_INTENT", PendingIntent.getActivity(_context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            _pendingSku = sku;
        }
        Log.d("Free", "PlayStore getBuyIntent " + sku + ": " + result.getInt("RESPONSE_CODE"));
        return result;
    }

    /** The store's answer for the pending purchase, to be delivered to the activity on requestCode 1001. */
    public synchronized Instrumentation.ActivityResult completePurchase() {
        if (_pendingSku == null) {
            throw new IllegalStateException("no pending purchase");
        }
        String sku = _pendingSku;
        _pendingSku = null;
        Intent data = new Intent();
        if (!_paid) {
            data.putExtra("RESPONSE_CODE", 1);
            return new Instrumentation.ActivityResult(Activity.RESULT_CANCELED, data);
        }
        try {
            JSONObject purchase = new JSONObject().put("orderId", "GPA." + (++_orderCounter))
                    .put("packageName", _context.getPackageName()).put("productId", sku)
                    .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString());
            String purchaseData = purchase.toString();
            // The signature is a Base64 SHA-256 digest of the data, not an RSA signature made with
            // the app's Play key, so public-key verification fails on it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(purchaseData.getBytes(StandardCharsets.UTF_8));
            _owned.put(sku, purchase);
            data.putExtra("RESPONSE_CODE", 0);
            data.putExtra("INAPP_PURCHASE_DATA", purchaseData);
            data.putExtra("INAPP_DATA_SIGNATURE", Base64.getEncoder().encodeToString(digest));
            return new Instrumentation.ActivityResult(Activity.RESULT_OK, data);
        } catch (JSONException | NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, JSONObject> owned : _owned.entrySet()) {
            if (owned.getValue().optString("purchaseToken").equals(purchaseToken)) {
                _owned.remove(owned.getKey());
                return 0;
            }
        }
        return 8;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> purchases = new ArrayList<>();
        for (JSONObject purchase : _owned.values()) {
            purchases.add(purchase.toString());
        }
        Bundle result = new Bundle();
        result.putInt("RESPONSE_CODE", 0);
        result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        return result;
    }
}
