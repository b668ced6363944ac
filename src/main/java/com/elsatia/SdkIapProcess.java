/*
 * Runs Google Play in-app purchases through the Billing service AIDL interface, API version 3.
 * start binds the service, and on connection every owned item found is consumed. pay records the
 * order in a Data holder and, when an account and the service are present, payGoogle fetches the
 * SKU details and launches the buy flow with request code 1001. The activity result returns
 * through onActivityResult to onGooglePayResult, which consumes the purchase on a worker thread
 * and posts it to the game server. Outcomes reach the host through the SdkCB kept in Global, and
 * each call to it is null-checked.
 */
package com.elsatia;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.bigkoo.alertview.AlertView;
import com.bigkoo.alertview.OnItemClickListener;
import com.elsatia.common.Config;
import com.elsatia.common.Global;
import com.elsatia.data.Account;
import com.elsatia.data.local.LocalDataSource;
import com.elsatia.data.remote.RemoteDataSource;
import com.elsatia.data.remote.RemoteDataSourceCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 内购过程: pay -> payGoogle -> onGooglePayResult
 */
class SdkIapProcess {
    /**
     * State of the one purchase in progress. pay replaces it, and the async result and server-post
     * callbacks read it later, so a second pay before the first completes changes what those
     * callbacks see.
     */
    private Data _midData;
    private LocalDataSource _localDataSource;
    private RemoteDataSource _remoteDataSource;

    /**
     * Null until the billing connection is up, and null again after a disconnect; pay treats null
     * as a failure.
     */
    private IInAppBillingService _service;
    private ServiceConnection _serviceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d("Free", "Google Billing connected");
            _service = IInAppBillingService.Stub.asInterface(service);

            try {
                // Asks for owned inapp items with a null continuation token, so only the first
                // page of results is read.
                Bundle ownedItems = _service.getPurchases(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", null);
                int code = ownedItems.getInt("RESPONSE_CODE");
                Log.d("Free", ownedItems.toString());

                if(code == 0) {
                    List<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    Log.d("Free", "go google to find owned sku");
                    if(purchaseDataList == null) {return;}

                    for(int i=0; i<purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList.get(i);
                        Log.d("Free", purchaseData);
                        try {
                            JSONObject object = new JSONObject(purchaseData);
                            final String purchaseToken = object.getString("purchaseToken");
                            // Consuming each owned purchase clears its ownership, so the item can
                            // be bought again instead of the buy intent failing with code 7
                            // (already owned).
                            _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);
                        } catch (JSONException e) {
                            // A JSON error skips only this entry; the loop goes on with the next
                            // one.
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d("Free", "not own sku");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.e("Free", "Google Billing disconnected");
            _service = null;
        }
    };

    SdkIapProcess() {

    }

    /**
     * Must run after Global holds the root activity, because both data sources and the bind read
     * it. The bind is asynchronous, so _service stays null until onServiceConnected fires.
     */
    void start() {
        _localDataSource = LocalDataSource.getInstance(Global.getInstance().getRootActivity().getApplicationContext());
        _remoteDataSource = RemoteDataSource.getInstance(new Config(Global.getInstance().getRootActivity()));

        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // An explicit package is needed because Android 5.0 and later reject implicit intents
        // passed to bindService.
        serviceIntent.setPackage("com.android.vending");
        Global.getInstance().getRootActivity().bindService(serviceIntent, _serviceConn, Context.BIND_AUTO_CREATE);
    }

    void destroy() {
        // Unbinds only while connected; after a disconnect _service is null and unbindService is
        // not called.
        if (_service != null) {
            Global.getInstance().getRootActivity().unbindService(_serviceConn);
        }
    }

    void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1001 is the request code payGoogle uses when it launches the Google buy intent.
        if(requestCode == 1001) {
            onGooglePayResult(resultCode, data);
        } else if(requestCode == 5678) {
            // In this branch a resultCode of 0 counts as success and anything else as failure. The
            // sku and order reported come from the intent extras.
            String tradeOrderId = data.getStringExtra("order");
            String sku = data.getStringExtra("sku");
            if(resultCode == 0) {
                if(Global.getInstance().getSdkCB() != null) {
                    Global.getInstance().getSdkCB().onPaySuccess(sku, tradeOrderId);
                }
            } else {
                if(Global.getInstance().getSdkCB() != null) {
                    Global.getInstance().getSdkCB().onPayFailure(sku);
                }
            }
        }
    }

    void pay(String sku, String customerId, int merchid, String serverId, String addition) {
        _midData = new Data();
        _midData.customerId = customerId;
        _midData.serverId = serverId;
        _midData.addition = addition;
        _midData.sku = sku;
        // The current logged-in account supplies the token and user id that are later sent to the
        // server with the purchase.
        _midData.account = _localDataSource.getCurLoginedAccount();
        // Fails fast through onPayFailure when no one is logged in or the billing service has not
        // connected yet, as with a pay called right after init.
        if(_midData.account == null || _service == null) {
            Log.e("Free", "have not current account or billing service not install");
            if(Global.getInstance().getSdkCB() != null) {
                Global.getInstance().getSdkCB().onPayFailure(sku);
            }
            return;
        }

        payGoogle();
    }

    private void selectPay() {
        new AlertView("Choose Payment Method", null, "Cancel", null,
                new String[]{"Google Play", "PayPal"}, Global.getInstance().getRootActivity(), AlertView.Style.ActionSheet, new OnItemClickListener(){
            @Override
            public void onItemClick(Object o, int position) {
                if(position == -1) {
                    if(Global.getInstance().getSdkCB() != null) {
                        Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    }
                } else if(position == 0) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                        }
                    }).start();
                }
            }
        }).show();
    }

    private void payGoogle() {
        final ArrayList<String> skus = new ArrayList<String>();
        // Only this one SKU is queried, so the details list normally holds at most one entry and
        // at most one buy flow starts.
        skus.add(_midData.sku);
        final Bundle querySkus = new Bundle();
        querySkus.putStringArrayList("ITEM_ID_LIST", skus);
        try {
            Bundle skuDetails = _service.getSkuDetails(3, Global.getInstance().getRootActivity().getPackageName(), "inapp", querySkus);
            int code = skuDetails.getInt("RESPONSE_CODE");
            Log.d("Free", querySkus.toString());
            Log.d("Free", skuDetails.toString());
            if(code == 0) {
                List<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                if(responseList == null) {return;}
                if(responseList.size() == 0) {
                    Log.e("Free", "have not sku in google");
                    if(Global.getInstance().getSdkCB() != null) {
                        Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                    }
                    return;
                }

                for (String thisResponse : responseList) {
                    // getString throws JSONException when a field is missing, and the catch below
                    // turns that into onPayFailure.
                    JSONObject object = new JSONObject(thisResponse);
                    String sku = object.getString("productId");
                    String type = object.getString("type");
                    String price = object.getString("price");
                    String price_amount_micros = object.getString("price_amount_micros");
                    String price_currency_code = object.getString("price_currency_code");
                    String title = object.getString("title");
                    String description = object.getString("description");

                    Log.d("Free", sku);
                    Log.d("Free", type);
                    Log.d("Free", price);
                    Log.d("Free", price_amount_micros);
                    Log.d("Free", price_currency_code);
                    Log.d("Free", title);
                    Log.d("Free", description);

                    // The currency code is kept in _midData for the server post in
                    // onGooglePayResult.
                    _midData.currency = price_currency_code;

                    // The developer payload is passed as an empty string.
                    Bundle buyIntentBundle = _service.getBuyIntent(3, Global.getInstance().getRootActivity().getPackageName(), _midData.sku, "inapp", "");
                    int resultCode = buyIntentBundle.getInt("RESPONSE_CODE");
                    showGoogleStatus(resultCode);
                    // A nonzero response is reported as a failure, and the loop moves on to the
                    // next detail entry.
                    if(resultCode != 0) {
                        if(Global.getInstance().getSdkCB() != null) {
                            Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                        }
                        continue;
                    }

                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    if(pendingIntent == null) {return;}
                    // The result comes back through the host activity's onActivityResult, which
                    // must forward it to Sdk.onActivityResult for request code 1001 to reach
                    // onGooglePayResult.
                    Global.getInstance().getRootActivity().startIntentSenderForResult(pendingIntent.getIntentSender(),
                            1001, new Intent(), 0, 0, 0);
                }
            } else {
                if(Global.getInstance().getSdkCB() != null) {
                    Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                }
            }
        } catch (Exception e) {
            // Remote and JSON errors both end here and report failure for the recorded sku.
            e.printStackTrace();

            if(Global.getInstance().getSdkCB() != null) {
                Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
            }
        }
    }

    private void onGooglePayResult(int resultCode, Intent data) {
        // A missing RESPONSE_CODE extra reads as 0. This value is only logged; the success
        // decision below rests on resultCode.
        final int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
        final String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        final String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        Log.d("Free", "code: " + responseCode);
        if(signature != null) {
            Log.d("Free", signature);
            Log.d("Free", purchaseData);
        }

        // Any other result, including the user backing out of the Google dialog, is reported as a
        // failure.
        if(resultCode == Activity.RESULT_OK) {
            try {
                JSONObject purchaseJsonObject = new JSONObject(purchaseData);
                String sku = purchaseJsonObject.getString("productId");
                String orderId = purchaseJsonObject.getString("orderId");
                String packageName = purchaseJsonObject.getString("packageName");
                long purchaseTime = purchaseJsonObject.getLong("purchaseTime");
                int purchaseState = purchaseJsonObject.getInt("purchaseState");
                final String purchaseToken = purchaseJsonObject.getString("purchaseToken");
                Log.d("Free", sku);
                Log.d("Free", orderId);
                Log.d("Free", packageName);
                Log.d("Free", purchaseTime + "");
                Log.d("Free", purchaseState + "");
                Log.d("Free", purchaseToken);

                // The raw purchase JSON and its signature are stored unchanged for the server
                // post.
                _midData.purchaseData = purchaseData;
                _midData.signature = signature;

                // Consume and the server post run on a new thread, so the blocking binder call
                // stays off the thread that delivers the activity result.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            int response = _service.consumePurchase(3, Global.getInstance().getRootActivity().getPackageName(), purchaseToken);

                            showGoogleStatus(responseCode);
                            // Only a consume response of 0 leads to the server post, so the
                            // purchase is consumed before the server has answered.
                            if(response == 0) {
                                _remoteDataSource.postGoogleToServer(_midData.account.getToken(), _midData.account.getUserId(),
                                        _midData.sku, _midData.customerId, _midData.serverId, _midData.addition, _midData.currency,
                                        _midData.purchaseData, _midData.signature, new RemoteDataSourceCallback.IPostToGoogleCB() {
                                    @Override
                                    public void onSuccess(String userId, String orderId) {
                                        if(Global.getInstance().getSdkCB() != null) {
                                            // Success passes the userId and orderId returned by
                                            // the server, not the sku.
                                            Global.getInstance().getSdkCB().onPaySuccess(userId, orderId);
                                        }
                                    }

                                    @Override
                                    public void onFail() {
                                        // retry once after 10 seconds
                                        TimerTask retryPost = new TimerTask() {
                                            public void run() {
                                                _remoteDataSource.postGoogleToServer(_midData.account.getToken(), _midData.account.getUserId(),
                                                        _midData.sku, _midData.customerId, _midData.serverId, _midData.addition, _midData.currency,
                                                        _midData.purchaseData, _midData.signature, new RemoteDataSourceCallback.IPostToGoogleCB() {
                                                    @Override
                                                    public void onSuccess(String userId, String orderId) { }

                                                    @Override
                                                    public void onFail() {}
                                                });
                                            }
                                        };
                                        // A single retry runs after 10000 ms on a new Timer
                                        // thread. Its outcome is not reported to the SDK callback,
                                        // and the first failure does not call onPayFailure either.
                                        new Timer().schedule(retryPost, 10000);
                                    }
                                });
                            }
                        } catch (RemoteException e) {
                            // A binder failure during consume reports onPayFailure for the
                            // recorded sku.
                            e.printStackTrace();

                            if(Global.getInstance().getSdkCB() != null) {
                                Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
                            }
                        }
                    }
                }).start();
            } catch (JSONException e) {
                // Unparseable purchase data is only logged, and no callback is made for it.
                e.printStackTrace();
            }
        } else {
            Log.e("Free", "pay cancel");

            if(Global.getInstance().getSdkCB() != null) {
                Global.getInstance().getSdkCB().onPayFailure(_midData.sku);
            }
        }
    }

    /**
     * Logs a message for Billing response codes 0 to 8, and any other code logs nothing. It is
     * used only for diagnostics and does not change the flow.
     */
    private void showGoogleStatus(int statusCode) {
        if(statusCode == 0) {
            Log.d("Free", "启动支付");
        } else if(statusCode == 1) {
            Log.e("Free", "用户取消支付");
        } else if(statusCode == 2) {
            Log.e("Free", "网络链接丢失");
        } else if(statusCode == 3) {
            Log.e("Free", "Billing API 版本不受所请求类型的支持");
        } else if(statusCode == 4) {
            Log.e("Free", "请求的商品不可以购买");
        } else if(statusCode == 5) {
            Log.e("Free", "向 API 提供的参数无效。此错误也可能说明应用未在 Google Play 中针对应用内购买结算正确签署或设置，或者在清单中没有所需的权限");
        } else if(statusCode == 6) {
            Log.e("Free", "API 操作期间发生致命错误");
        } else if(statusCode == 7) {
            Log.e("Free", "由于已经拥有该商品，购买失败");
        } else if(statusCode == 8) {
            Log.e("Free", "由于未拥有该商品，消耗失败");
        }
    }

    /**
     * Holder for one purchase. It keeps the order fields passed to pay, the account, the currency
     * from the SKU details, and the purchase data and signature from the Google result.
     */
    private class Data {
        String sku;
        String purchaseData;
        String signature;
        String currency;

        String customerId;
        String serverId;
        String addition;
        Account account;
    }
}
