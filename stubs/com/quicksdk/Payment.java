// Stand-in for the channel SDK's Payment: logs the order it got and answers unpaid (cancelled),
// since no billing service stands behind it. The real SDK is not part of this build.
package com.quicksdk;

import android.app.Activity;
import android.util.Log;

import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;

public class Payment {
    private static final Payment INSTANCE = new Payment();

    public static Payment getInstance() {
        return INSTANCE;
    }

    public void pay(Activity activity, OrderInfo order, GameRoleInfo role) {
        Log.i("QuickSDK", "pay order=" + order.getCpOrderID() + " goods=" + order.getGoodsID()
                + "/" + order.getGoodsName() + " count=" + order.getCount() + " amount=" + order.getAmount());
        // Answered synchronously, before pay returns; the channel SDK answers only after the
        // player leaves its payment screen.
        QuickSDK.getInstance().getPayNotifier().onCancel(order.getCpOrderID());
    }
}
