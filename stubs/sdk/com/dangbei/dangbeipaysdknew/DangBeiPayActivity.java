/*
 * STAND-IN for the Dangbei pay SDK's pay activity, which no package registry serves. It takes no
 * payment: it reads the extras the game sends (PID, extra = the order id, Pname, Pprice, Pdesc,
 * Pchannel) and finishes at once with RESULT_OK and the extras back (1 paid, 2 not paid, 3 no PID)
 * and Out_trade_no (the order id). It answers "not paid" unless a test calls setPaid(true).
 */
package com.dangbei.dangbeipaysdknew;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

public class DangBeiPayActivity extends Activity {
    private static boolean sPaid = false;

    /** For tests only: the answer that later purchases get. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        if (TextUtils.isEmpty(request.getStringExtra("PID"))) {
            result.putExtra("back", 3);
        } else {
            result.putExtra("back", sPaid ? 1 : 2);
        }
        result.putExtra("Out_trade_no", request.getStringExtra("extra"));
        setResult(RESULT_OK, result);
        finish();
    }
}
