/*
 * Plays the game's side once against a running pay server: it sets the statics initRecharge sends,
 * waits for the saved answer, records each prices entry as a payment for today and this month, and
 * prints the totals beside the limits.
 */
package com.obtalor.PaymentSdkV2;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.obtalor.PaymentSdkV2.biz.PaymentLimitBiz;
import com.obtalor.PaymentSdkV2.constants.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The game's part, run as the README says with the pay server's stand-in started; -Dprices=6,10 are the payments. */
@RunWith(RobolectricTestRunner.class)
public class PaymentLimitExample {

	@Test
	public void run() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		PaymentJoy.mOperator = "1";
		PaymentJoy.mOperatorName = "CM";
		PaymentJoy.Uid = "player-1";
		PaymentJoy.gameid = "1001";
		PaymentJoy.cid = "7";

		PaymentLimitBiz biz = PaymentLimitBiz.getInstance(app);
		biz.initRecharge();
		SharedPreferences saved = app.getSharedPreferences("init_recharge_file", Context.MODE_PRIVATE);
		// The answer may be saved after initRecharge returns, so this polls up to 100 times at 100
		// ms each, about 10 seconds in all.
		for (int i = 0; i < 100 && !saved.contains("init_recharge"); i++) {
			Thread.sleep(100);
		}
		assertTrue("no answer from the pay server", saved.contains("init_recharge"));

		String ct = PaymentLimitBiz.getName();
		// With no prices property the split gives one empty string, which the blank check skips,
		// so no payment is recorded.
		for (String price : System.getProperty("prices", "").split(",")) {
			if (!price.trim().isEmpty()) {
				biz.addTodayPrice(ct, Integer.parseInt(price.trim()));
				biz.addMonthPrice(ct, Integer.parseInt(price.trim()));
			}
		}
		// Constants.todayPrice and todaynumber are only meaningful after this call fills them; the
		// month totals come back as return values instead.
		biz.getTodayPrice(ct);
		System.out.println("operator " + ct + ", date " + Constants.DATATIME);
		System.out.println("today: " + Constants.todayPrice + " in " + Constants.todaynumber + " payments, limit "
				+ Constants.curToday + " in " + Constants.curNumber);
		System.out.println("month: " + biz.getMonthPrice(ct) + " in " + biz.getMonthNumber(ct) + " payments, limit "
				+ Constants.curMonth);
	}
}
