/*
 * Stand-in, not the market: the market's billing service, bound under Robolectric for
 * com.android.vending.billing.MarketBillingService.BIND (package com.android.vending). It answers
 * unpaid; only a test's own call may change an answer.
 *
 * Answers (RESPONSE_CODE 0 = RESULT_OK): CHECK_BILLING_SUPPORTED -> RESULT_OK; REQUEST_PURCHASE ->
 * RESULT_OK without PURCHASE_INTENT (the market never shows its purchase screen, so nothing is
 * bought); GET_PURCHASE_INFORMATION and CONFIRM_NOTIFICATIONS -> RESULT_OK and a new REQUEST_ID,
 * never a signed purchase. Every request bundle is kept for tests to read (received()).
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IMarketBillingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MarketStandIn {

    private static final List<Bundle> received = Collections.synchronizedList(new ArrayList<Bundle>());
    private static final Map<String, Bundle> answers = new HashMap<>();
    private static long nextRequestId = 1;

    private MarketStandIn() {
    }

    /** Makes bindService for the market's BIND intent reach this stand-in; forgets earlier requests and answers. */
    public static void install(Application application) {
        received.clear();
        answers.clear();
        Intent bind = new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending");
        ComponentName component = new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(bind, component, new IMarketBillingService.Stub() {
            @Override
            public Bundle sendBillingRequest(Bundle request) {
                received.add(request);
                return answer(request.getString("BILLING_REQUEST"));
            }
        });
    }

    /** The request bundles received so far, oldest first. */
    public static List<Bundle> received() {
        synchronized (received) {
            return new ArrayList<>(received);
        }
    }

    /** A test's own call: answer the given BILLING_REQUEST method with this bundle from now on. */
    public static synchronized void answer(String method, Bundle reply) {
        answers.put(method, reply);
    }

    private static synchronized Bundle answer(String method) {
        if (answers.containsKey(method)) {
            return answers.get(method);
        }
        // Only this direct reply is given: unlike the market, no IN_APP_NOTIFY or RESPONSE_CODE
        // broadcast follows any request, and REQUEST_PURCHASE gets no REQUEST_ID.
        Bundle reply = new Bundle();
        reply.putInt("RESPONSE_CODE", 0);
        if ("GET_PURCHASE_INFORMATION".equals(method) || "CONFIRM_NOTIFICATIONS".equals(method)) {
            reply.putLong("REQUEST_ID", nextRequestId++);
        }
        return reply;
    }
}
