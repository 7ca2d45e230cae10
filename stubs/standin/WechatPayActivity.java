/*
 * Stand-in for the other payment service (type 23/26): its pay screen, started for a result with
 * the order's token id in the extra "token_id". It answers at once with RESULT_OK and the extra
 * "resultCode": "fail" (unpaid) unless a test's own call to answerNextPaid() makes the next
 * payment "success". No money moves.
 */
package standin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class WechatPayActivity extends Activity {

    private static boolean nextPaid;
    private static String lastTokenId;

    /** Test only: the next payment started answers paid. */
    public static synchronized void answerNextPaid() {
        nextPaid = true;
    }

    /** The last token id handed over, for a test to look at. */
    public static synchronized String getLastTokenId() {
        return lastTokenId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String tokenId = getIntent().getStringExtra("token_id");
        boolean paid;
        synchronized (WechatPayActivity.class) {
            lastTokenId = tokenId;
            paid = nextPaid && !TextUtils.isEmpty(tokenId);
            nextPaid = false;
        }
        Intent data = new Intent();
        data.putExtra("resultCode", paid ? "success" : "fail");
        setResult(RESULT_OK, data);
        finish();
    }
}
