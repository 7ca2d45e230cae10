/*
 * Stand-in for the Alipay-type billing service (the payment app's pay task that takes a signed
 * order string and answers a "resultStatus={..};memo={..};result={..}" text). No money moves: it
 * answers unpaid (4000) unless a test's own call to answerNextPaid() makes the next order paid
 * (9000). An order without a sign is refused as the real service would.
 */
package standin;

import android.app.Activity;
import android.os.Looper;

public class AlipayBilling {

    public static final String STATUS_PAID = "9000";
    public static final String STATUS_UNPAID = "4000";

    private static boolean nextPaid;
    private static String lastOrder;

    public final Activity activity;

    public AlipayBilling(Activity activity) {
        this.activity = activity;
    }

    /** Test only: the next order handed over answers paid. */
    public static synchronized void answerNextPaid() {
        nextPaid = true;
    }

    /** The last order string handed over, for a test to look at. */
    public static synchronized String getLastOrder() {
        return lastOrder;
    }

    /**
     * Blocks like the real service, so it must not run on the main thread.
     */
    public String pay(String orderInfo) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("pay() must not be called on the main thread");
        }
        String status;
        synchronized (AlipayBilling.class) {
            lastOrder = orderInfo;
            boolean signed = orderInfo != null && orderInfo.contains("&sign=\"")
                    && !orderInfo.contains("&sign=\"\"");
            status = signed && nextPaid ? STATUS_PAID : STATUS_UNPAID;
            nextPaid = false;
        }
        String memo = STATUS_PAID.equals(status) ? "" : "订单支付失败";
        String result = STATUS_PAID.equals(status) ? orderInfo + "&success=\"true\"" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={" + result + "}";
    }
}
