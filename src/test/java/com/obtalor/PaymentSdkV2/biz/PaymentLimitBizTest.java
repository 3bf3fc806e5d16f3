package com.obtalor.PaymentSdkV2.biz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.obtalor.PaymentSdkV2.PaymentJoy;
import com.obtalor.PaymentSdkV2.constants.Constants;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PaymentLimitBizTest {

	private Context app;
	private PaymentLimitBiz biz;
	private HttpServer server;
	/**
	 * Holds the decoded request bodies, appended on the server's thread and read by the test after
	 * the wait; JUnit makes a new instance for each test, so it starts empty.
	 */
	private final StringBuilder posted = new StringBuilder();

	@Before
	public void setUp() throws Exception {
		// Clears the private singleton so getInstance below builds a new object for this test
		// instead of returning one made in an earlier test.
		Field instance = PaymentLimitBiz.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		biz = PaymentLimitBiz.getInstance(app);
		PaymentJoy.mOperator = "1";
		PaymentJoy.mOperatorName = "CM";
	}

	@After
	public void tearDown() {
		if (server != null) {
			// Frees port 8100 so the next test's serve can bind it again.
			server.stop(0);
		}
	}

	/** Serves the pay server's answer on 127.0.0.1:8100, keeping what was posted. */
	private void serve(String answer) throws Exception {
		// This is the fixed address the code under test is expected to post to; binding fails if a
		// server from an earlier test still holds the port.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8100), 0);
		server.createContext("/Apporder/initRecharge", exchange -> {
			// The whole body is decoded at once, so the "&" and "=" between pairs remain and the
			// tests can match "app_id=g7&channelId=ch9".
			posted.append(URLDecoder.decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	/**
	 * Gives the saved answer, or null if nothing is saved within about 10 seconds.
	 */
	private String initRechargeAndWait() throws InterruptedException {
		biz.initRecharge();
		SharedPreferences saved = app.getSharedPreferences("init_recharge_file", Context.MODE_PRIVATE);
		for (int i = 0; i < 100 && !saved.contains("init_recharge"); i++) {
			Thread.sleep(100);
		}
		return saved.getString("init_recharge", null);
	}

	@Test
	public void onlineAppliesAndSavesTheAnswerForTheOperator() throws Exception {
		// Operator "4" maps to the key "MM", so only the MM entries apply: max.MM 400 goes to
		// curToday, max.M_MM 1600 to curMonth, and log_max.MM 60 to curLogToday, while CM's 300 is
		// ignored.
		PaymentJoy.mOperator = "4";
		PaymentJoy.gameid = "g7";
		PaymentJoy.cid = "ch9";
		serve("{\"status\":1,\"reconfirm\":20,\"def\":1,\"date_time\":\"2026-03-04\","
				+ "\"max\":{\"CM\":300,\"MM\":400,\"M_MM\":1600},\"log_max\":{\"MM\":60}}");
		String saved = initRechargeAndWait();
		assertTrue(saved, saved.contains("\"MM\":400"));
		assertEquals(400, Constants.curToday);
		assertEquals(1600, Constants.curMonth);
		assertEquals(60, Constants.curLogToday);
		assertEquals("2026-03-04", Constants.DATATIME);
		assertTrue(posted.toString(), posted.toString().contains("app_id=g7&channelId=ch9"));
		// Expects opName to be mOperatorName "CM" followed by the operator key "MM".
		assertTrue(posted.toString(), posted.toString().contains("opName=CMMM"));
	}

	@Test
	public void answerWhoseStatusIsNotOneLeavesTheLimitsAlone() throws Exception {
		// Preset so that any change would show: with status 0, reconfirm 7 still reaches
		// curchargeprice, but max.CM 999 is not applied.
		Constants.curToday = 123;
		serve("{\"status\":0,\"reconfirm\":7,\"def\":1,\"max\":{\"CM\":999}}");
		initRechargeAndWait();
		assertEquals(7, Constants.curchargeprice);
		assertEquals(123, Constants.curToday);
	}

	@Test
	public void offlineAppliesTheBundledLimitsDatedToday() {
		// No active network makes the device look offline. The bundled limits of 100 a day and 800
		// a month are then applied before initRecharge returns, since the asserts run without
		// waiting.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// Cleared first so the last assert proves that DATATIME was set to the device's date.
		Constants.DATATIME = "";
		biz.initRecharge();
		assertEquals(100, Constants.curToday);
		assertEquals(800, Constants.curMonth);
		assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(new Date()), Constants.DATATIME);
	}

	@Test
	public void initRecharge1GivesNullWhenNoServerAnswers() {
		// No server is started here, so the post fails and initRecharge1 is expected to give null
		// rather than throw.
		assertNull(biz.initRecharge1());
	}

	@Test
	public void todaysSpendingStartsOverOnANewDate() {
		// Paying 6 and then 10 on the same date gives 16 in 2 payments. Moving DATATIME to the
		// next day makes getTodayPrice report 0 and 0.
		Constants.DATATIME = "2026-12-16";
		biz.addTodayPrice("CM", 6);
		biz.addTodayPrice("CM", 10);
		biz.getTodayPrice("CM");
		assertEquals(16, Constants.todayPrice);
		assertEquals(2, Constants.todaynumber);
		Constants.DATATIME = "2026-12-17";
		biz.getTodayPrice("CM");
		assertEquals(0, Constants.todayPrice);
		assertEquals(0, Constants.todaynumber);
	}

	@Test
	public void monthsSpendingStartsOverInANewMonth() {
		// Both December dates count toward one month, 6+10=16 in 2 payments, while January 2027
		// starts again at 0.
		Constants.DATATIME = "2026-12-16";
		biz.addMonthPrice("CU", 6);
		Constants.DATATIME = "2026-12-31";
		biz.addMonthPrice("CU", 10);
		assertEquals(16, biz.getMonthPrice("CU"));
		assertEquals(2, biz.getMonthNumber("CU"));
		Constants.DATATIME = "2027-01-01";
		assertEquals(0, biz.getMonthPrice("CU"));
		assertEquals(0, biz.getMonthNumber("CU"));
	}

	@Test
	public void getNameFollowsOperatorAndName() {
		// Each row is mOperator, mOperatorName and the expected key. Operators "2", "3" and "4"
		// give CT, CU and MM even when the name says CM or CMCC. With operator "1", CUCC and CTCC
		// give CU and CT, and any other name gives CM.
		String[][] cases = { { "", "CMCC", "CM" }, { "2", "CM", "CT" }, { "3", "CM", "CU" }, { "1", "CMCC", "CM" },
				{ "4", "CMCC", "MM" }, { "1", "CUCC", "CU" }, { "1", "CTCC", "CT" }, { "1", "NOSIM", "CM" } };
		for (String[] c : cases) {
			PaymentJoy.mOperator = c[0];
			PaymentJoy.mOperatorName = c[1];
			assertEquals(c[0] + "/" + c[1], c[2], PaymentLimitBiz.getName());
		}
	}
}
