package com.bellatia.libjee.core;

import android.content.Context;

import com.bellatia.libjee.utils.BDHttp;
import com.bellatia.libjee.utils.Device;
import com.draronix.qrcode.common.BDLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the premium (licence) server. Each call is a GET of <base>/<command> with the app's
 * app_id, app_name and store_type plus the call's own parameters in the query; the server answers
 * a JSON object whose "code" is its status code. The base address is the system property
 * premium.server.url, read on every call.
 *
 * Listeners are called on BDHttp's worker thread. When the server gives no JSON answer, the
 * status code handed on is the HTTP response code (-1 without a connection).
 */
public class PremiumApi {
    private static final String TAG = "PremiumApi";

    public static final String PROP_SERVER_URL = "premium.server.url";
    public static final String DEFAULT_SERVER_URL = "http://www.app-host.example/app/premium";

    protected Context mApplContext;
    protected BDHttp mHttp;
    private final String mAppId;
    private final String mAppName;
    private final String mStoreType;

    public interface OnVerifyPaidUser {
        void onVerifyPaidUser(int resultCode, boolean isPaidUser, int purchaseState);
    }

    public interface OnAddPaidUser {
        void onAddPaidUser(int resultCode);
    }

    public interface OnUpdatePaidUser {
        void onUpdatePaidUser(int extraStatusCode);
    }

    public interface OnVerifyPromoCode {
        void onVerifyPromoCode(int extraStatusCode, boolean isValid, String campaignName, String promoMsg);
    }

    public interface OnGetPurchaseCount {
        void onGetPurchaseCount(String count);
    }

    private interface OnAnswer {
        void onAnswer(int statusCode, JSONObject answer);
    }

    public PremiumApi(Context cxt, String appId, String appName, String storeType) {
        mApplContext = cxt.getApplicationContext();
        mHttp = new BDHttp();
        mAppId = appId;
        mAppName = appName;
        mStoreType = storeType;
    }

    /**
     * answer is empty when the server gave no JSON object with a "code".
     */
    private void request(final String command, Map<String, String> params, final OnAnswer onAnswer) {
        params.put("app_id", mAppId);
        params.put("app_name", mAppName);
        params.put("store_type", mStoreType);
        String url = System.getProperty(PROP_SERVER_URL, DEFAULT_SERVER_URL) + "/" + command;

        mHttp.get(url, params, (notifyCode, responseCode, responseText) -> {
            BDLog.i(TAG, command + ", notifyCode: " + notifyCode + ", responseCode: " + responseCode
                    + ", responseText: " + responseText);
            int statusCode = responseCode;
            JSONObject answer = new JSONObject();
            if (responseText != null) {
                try {
                    JSONObject json = new JSONObject(responseText);
                    statusCode = json.getInt("code");
                    answer = json;
                } catch (JSONException e) {
                    BDLog.e(TAG, e);
                }
            }
            onAnswer.onAnswer(statusCode, answer);
        });
    }

    /**
     * Asks whether this device is registered as a paid user. Without an answer it is not;
     * purchaseState is then -1.
     */
    public void verifyPaidUser(final OnVerifyPaidUser listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device_id", Device.getDeviceId(mApplContext));
        request("verify_paid_user", params, (statusCode, answer) -> {
            if (listener != null) {
                listener.onVerifyPaidUser(statusCode, answer.optBoolean("paid", false),
                        answer.optInt("purchase_state", -1));
            }
        });
    }

    /**
     * Registers a purchase of deviceId. orderId and purchaseToken may be null (a promo code);
     * payload tells where the purchase came from; purchaseTime as the caller counts it.
     */
    public void addPaidUser(String deviceId, String orderId, String purchaseToken, String payload,
                            long purchaseTime, int purchaseState, final OnAddPaidUser listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device_id", deviceId);
        params.put("order_id", orderId);
        params.put("purchase_token", purchaseToken);
        params.put("payload", payload);
        params.put("purchase_time", String.valueOf(purchaseTime));
        params.put("purchase_state", String.valueOf(purchaseState));
        request("add_paid_user", params, (statusCode, answer) -> {
            if (listener != null) {
                listener.onAddPaidUser(statusCode);
            }
        });
    }

    /**
     * Changes the purchase state of deviceId (and of orderId when not null); -1 takes the premium
     * away.
     */
    public void updatePaidUser(String deviceId, String orderId, int purchaseState, final OnUpdatePaidUser listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device_id", deviceId);
        params.put("order_id", orderId);
        params.put("purchase_state", String.valueOf(purchaseState));
        request("update_paid_user", params, (statusCode, answer) -> {
            if (listener != null) {
                listener.onUpdatePaidUser(statusCode);
            }
        });
    }

    /**
     * isValid only when the server says so; campaignName and promoMsg are null when not given.
     */
    public void verifyPromoCode(String promoCode, final OnVerifyPromoCode listener) {
        Map<String, String> params = new LinkedHashMap<>();
        params.put("device_id", Device.getDeviceId(mApplContext));
        params.put("promo_code", promoCode);
        request("verify_promo_code", params, (statusCode, answer) -> {
            if (listener != null) {
                listener.onVerifyPromoCode(statusCode, answer.optBoolean("valid", false),
                        answer.optString("campaign", null), answer.optString("message", null));
            }
        });
    }

    /**
     * Number of purchases of this app, as text. The listener is called only when the server
     * answers a count.
     */
    public void getPurchaseCount(final OnGetPurchaseCount listener) {
        request("purchase_count", new LinkedHashMap<>(), (statusCode, answer) -> {
            if (listener != null && answer.has("count")) {
                listener.onGetPurchaseCount(answer.optString("count"));
            }
        });
    }
}
