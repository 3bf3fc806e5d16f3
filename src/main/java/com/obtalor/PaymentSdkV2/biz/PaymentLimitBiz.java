/*
 * Fetches spending-limit settings for in-app payments from a server, or from a bundled asset when
 * offline, and copies them into static fields of Constants and PaymentJoy. It also keeps
 * per-operator daily and monthly spend totals and purchase counts in SharedPreferences.
 * initRecharge is the entry point and applies the settings through resJson, which reads
 * operator-specific keys by the code getName returns. The counter methods key their data on the
 * date string in Constants.DATATIME, so they rely on initRecharge or loadLocalData having run
 * first.
 */
package com.obtalor.PaymentSdkV2.biz;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.fxlib.util.android.FAUtil;
import com.obtalor.PaymentSdkV2.Log.FALog;
import com.obtalor.PaymentSdkV2.Logic.HttpClientUtil;
import com.obtalor.PaymentSdkV2.PaymentJoy;
import com.obtalor.PaymentSdkV2.constants.Constants;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class PaymentLimitBiz {

	public static JSONArray min = null;

	/**
	 * Holds the single instance; the context given on the first getInstance call is kept for the
	 * object's whole lifetime.
	 */
	private static PaymentLimitBiz instance = null;
	/**
	 * Preferences file "price_limit_file" holding the daily and monthly totals and counts, keyed
	 * by operator code.
	 */
	private SharedPreferences spf = null;
	private Context context = null;
	private String uuid = "";
	private String opName = "";

	private PaymentLimitBiz(Context context) {
		this.context = context;
		spf = context.getSharedPreferences("price_limit_file", Context.MODE_PRIVATE);
	}

	/**
	 * Later calls ignore their context argument and return the instance built with the first one.
	 */
	public static PaymentLimitBiz getInstance(Context context) {
		if (instance == null) {
			instance = new PaymentLimitBiz(context);
		}
		return instance;
	}

	/**
	 * When a network is connected, the request runs on a new thread and this method returns at
	 * once; offline, the bundled asset is read on the caller's thread instead.
	 */
	public void initRecharge() {
		final SharedPreferences spf = context.getSharedPreferences("init_recharge_file", Context.MODE_PRIVATE);
		if (IsHaveInternet(context)) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						JSONObject json = initRecharge1();
						// initRecharge1 returns null on any exception, so a failed request, or a
						// reply without "status", leaves all earlier settings untouched and is not
						// cached.
						if ((null != json) && json.has("status")) {
							FALog.i("json：" + json);
							resJson(json);
							SharedPreferences.Editor edit = spf.edit();
							edit.putString("init_recharge", json.toString());
							edit.commit();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();

		} else {
			loadLocalData();
		}

	}

	/**
	 * Returns null if building the parameters or the POST throws.
	 */
	public JSONObject initRecharge1() {
		JSONObject object = null;
		try {
			ArrayList<BasicNameValuePair> param = getBasicParams();
			object = HttpClientUtil.postJSON("http://pay-server.example:8100/Apporder/initRecharge", param);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return object;
	}

	protected ArrayList<BasicNameValuePair> getBasicParams() {
		return getBasicParams(null);
	}

	/**
	 * The url argument only prefixes the log lines. Screen size is left out when the window
	 * manager call throws, while the other parameters are always added.
	 */
	protected ArrayList<BasicNameValuePair> getBasicParams(String url) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		ArrayList<BasicNameValuePair> basicParams = new ArrayList<BasicNameValuePair>();
		String androidVersion = android.os.Build.VERSION.RELEASE;
		basicParams.add(new BasicNameValuePair("android_version", androidVersion));
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			Display d = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();
			d.getMetrics(dm);
			String screen_width = String.valueOf(dm.widthPixels);
			basicParams.add(new BasicNameValuePair("screen_width", screen_width));
			String screen_height = String.valueOf(dm.heightPixels);
			basicParams.add(new BasicNameValuePair("screen_height", screen_height));
		} catch (Exception e) {
			e.printStackTrace();
		}
		tm.getSimOperator();
		basicParams.add(new BasicNameValuePair("operator", "46003"));
		String language = Locale.getDefault().getLanguage();
		basicParams.add(new BasicNameValuePair("language", language));
		String country = Locale.getDefault().getCountry();
		basicParams.add(new BasicNameValuePair("country", country));
		String imei = tm.getDeviceId();
		basicParams.add(new BasicNameValuePair("imei", imei));
		String packageName = context.getPackageName();
		basicParams.add(new BasicNameValuePair("packageName", packageName));
		String iccid = PaymentJoy.mOperatorIccid;
		basicParams.add(new BasicNameValuePair("iccid", iccid));
		String uid = PaymentJoy.Uid;
		basicParams.add(new BasicNameValuePair("uid", uid));
		String gameid = PaymentJoy.getgameid();
		basicParams.add(new BasicNameValuePair("app_id", gameid));
		String channelId = PaymentJoy.getcid();
		basicParams.add(new BasicNameValuePair("channelId", channelId));
		int versioncode = FAUtil.getVersionCode(context);
		String version = String.valueOf(versioncode);
		basicParams.add(new BasicNameValuePair("versioncode", version));
		// Operator names containing CM or NOSIM are sent as CMMM when mOperator is "4", and as CM
		// otherwise; other names pass through unchanged. The result is also kept in the opName
		// field.
		opName = PaymentJoy.mOperatorName;
		if (opName.contains("CM") || opName.contains("NOSIM")) {
			if (PaymentJoy.mOperator.equals("4")) {
				opName = "CMMM";
			} else {
				opName = "CM";
			}
		}

		String uuid = PaymentJoy.GetUuid(context);
		basicParams.add(new BasicNameValuePair("uuid", uuid));
		basicParams.add(new BasicNameValuePair("opName", opName));
		String mobile = android.os.Build.MODEL;
		basicParams.add(new BasicNameValuePair("mobile", mobile));
		// Each parameter is logged; with the no-argument overload, the prefix prints as "null".
		for (BasicNameValuePair param : basicParams) {
			FALog.d("BaseNet", url + " ___ " + param.getName() + "_:_" + param.getValue());
		}
		return basicParams;
	}

	/**
	 * Returns false when there is no active network or the lookup throws.
	 */
	private boolean IsHaveInternet(final Context context) {
		boolean bisConnFlag = false;

		try {
			ConnectivityManager conManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);

			NetworkInfo network = conManager.getActiveNetworkInfo();

			if (network != null)
				bisConnFlag = network.isConnected();
			else
				bisConnFlag = false;

		} catch (Exception e) {
		}
		return bisConnFlag;
	}

	/**
	 * Reads the whole asset into a buffer sized by available() and decodes it with the platform
	 * default charset. DATATIME is set after resJson runs, so today's device date replaces any
	 * date_time the asset carries.
	 */
	private void loadLocalData() {
		try {
			InputStream inStream = context.getAssets().open("joy_limit.chg");
			int length = inStream.available();
			byte[] buffer = new byte[length];
			inStream.read(buffer);
			String res = new String(buffer);
			JSONObject json = new JSONObject(res);
			resJson(json);
			Constants.DATATIME = getdate();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Device-local date in yyyy-MM-dd form, the same shape getMonth splits.
	 */
	private String getdate() {
		SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
		return sf.format(new Date());
	}

	/**
	 * Maps the operator into the key suffix resJson uses. An empty mOperator counts as "1"; "2"
	 * gives CT and "3" gives CU. Otherwise a name starting with CM gives CM for "1" and MM for
	 * anything else, such as "4". After that, CU and CT follow the name prefix, and everything
	 * else defaults to CM. An exception, such as a null name, leaves CM.
	 */
	public static String getName() {
		String opname = "CM";
		try {
			String key = PaymentJoy.mOperator;
			if (TextUtils.isEmpty(key))
				key = "1";

			if ("2".equals(key))
				opname = "CT";
			else if ("3".equals(key))
				opname = "CU";
			else if (PaymentJoy.mOperatorName.startsWith("CM")) {
				if (key.equals("1"))
					opname = "CM";
				else
					opname = "MM";
			} else if (PaymentJoy.mOperatorName.startsWith("CU"))
				opname = "CU";
			else if (PaymentJoy.mOperatorName.startsWith("CT"))
				opname = "CT";
			else
				opname = "CM";
		} catch (Exception e) {

		}
		return opname;
	}

	/**
	 * status, reconfirm and def are read with getInt, so if any is missing the method throws and
	 * stops early. Values already assigned before that point stay set. reconfirm, def and ct are
	 * applied whatever the status is; everything else is applied only when status is 1.
	 */
	private void resJson(JSONObject json) {
		try {

			String ct = getName();
			int status = json.getInt("status");

			Constants.curchargeprice = json.getInt("reconfirm");
			Constants.curOpen = json.getInt("def");
			PaymentJoy.mCTopen = json.optJSONArray("ct");
			if (status == 1) {
				if (json.has("date_time")) {
					Constants.DATATIME = json.getString("date_time");
					FALog.i("DATATIME" + Constants.DATATIME);
				}
				if (json.has("reg_time")) {
					PaymentJoy.regtime = json.getString("reg_time");
					FALog.i("DATATIME" + PaymentJoy.regtime);
				}

				if (json.has("log")) {
					Constants.logjson = json.getString("log");
				}

				// Limit keys carry the operator code. With ct "CT", the key "CT" sets curToday,
				// "M_CT" sets curMonth, "C_CT" sets curNumber, and so on. Keys that are absent
				// keep their previous values.
				if (json.has("max")) {
					JSONObject j = json.getJSONObject("max");
					if (j.has(ct)) {
						Constants.curToday = j.getInt(ct);
					}
					if (j.has("M_" + ct)) {
						Constants.curMonth = j.getInt("M_" + ct);
					}
					if (j.has("C_" + ct)) {
						Constants.curNumber = j.getInt("C_" + ct);
					}
					if (j.has("MC_" + ct)) {
						Constants.curLogNumber = j.getInt("MC_" + ct);
					}
					if (j.has("GC_" + ct)) {
						Constants.curLogTodayprice = j.getInt("GC_" + ct);
					}
					if (j.has("GM_" + ct)) {
						Constants.curLogMonthprice = j.getInt("GM_" + ct);
					}
				}
				// log_max follows the same naming: the bare code sets the daily log limit and the
				// M_ prefix sets the monthly one.
				if (json.has("log_max")) {
					JSONObject j = json.getJSONObject("log_max");
					if (j.has(ct)) {
						Constants.curLogToday = j.getInt(ct);
					}
					if (j.has("M_" + ct)) {
						Constants.curLogMonth = j.getInt("M_" + ct);
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * One "month" stamp is shared by all operators. In the same month, price is added and the
	 * count goes up by one; for example, a stored 120 and 3 plus a price of 30 gives 150 and 4. In
	 * a new month, the stamp is replaced and this operator restarts at price and 1.
	 */
	public void addMonthPrice(String ct, int price) {
		checkSpf();
		String time = getMonth();
		String spfTime = spf.getString("month", "");
		int todayPrice = spf.getInt(ct + "_month_price", 0);
		int totalNumber = spf.getInt(ct + "_month_number", 0);
		SharedPreferences.Editor edit = spf.edit();

		if (spfTime.equals(time)) {
			edit.putInt(ct + "_month_price", todayPrice + price);
			edit.putInt(ct + "_month_number", totalNumber + 1);

		} else {
			edit.putString("month", time);
			edit.putInt(ct + "_month_price", price);
			edit.putInt(ct + "_month_number", 1);
		}
		edit.commit();
	}

	/**
	 * Returns 0 when the stored month differs from the current one, without writing anything.
	 */
	public int getMonthPrice(String ct) {
		checkSpf();
		String time = getMonth();
		String spfTime = spf.getString("month", "");
		if (spfTime.equals(time)) {
			return spf.getInt(ct + "_month_price", 0);
		} else {
			return 0;
		}

	}

	/**
	 * Same month check as getMonthPrice, applied to the purchase count.
	 */
	public int getMonthNumber(String ct) {
		checkSpf();
		String time = getMonth();
		String spfTime = spf.getString("month", "");
		if (spfTime.equals(time)) {
			return spf.getInt(ct + "_month_number", 0);
		} else {
			return 0;
		}

	}

	/**
	 * Uses DATATIME directly as the day key and follows the same add-or-restart rule as
	 * addMonthPrice, with the shared "time" stamp.
	 */
	public void addTodayPrice(String ct, int price) {

		checkSpf();
		String time = Constants.DATATIME;
		String spfTime = spf.getString("time", "");
		int todayPrice = spf.getInt(ct + "_today_price", 0);
		int todaynumber = spf.getInt(ct + "_today_number", 0);
		SharedPreferences.Editor edit = spf.edit();

		if (spfTime.equals(time)) {
			edit.putInt(ct + "_today_price", todayPrice + price);
			edit.putInt(ct + "_today_number", todaynumber + 1);

		} else {
			edit.putString("time", time);
			edit.putInt(ct + "_today_price", price);
			edit.putInt(ct + "_today_number", 1);
		}
		edit.commit();
	}

	/**
	 * Returns nothing; it publishes the results to Constants.todayPrice and Constants.todaynumber.
	 * On a day change, it also stores the new stamp and zeros for this operator before publishing
	 * 0 and 0.
	 */
	public void getTodayPrice(String ct) {
		checkSpf();
		String time = Constants.DATATIME;
		String spfTime = spf.getString("time", "");

		FALog.e("time", time);
		FALog.e("spfTime", spfTime);

		if (spfTime.equals(time)) {
			Constants.todayPrice = spf.getInt(ct + "_today_price", 0);
			Constants.todaynumber = spf.getInt(ct + "_today_number", 0);
		} else {
			SharedPreferences.Editor edit = spf.edit();
			edit.putString("time", time);
			edit.putInt(ct + "_today_price", 0);
			edit.putInt(ct + "_today_number", 0);
			edit.commit();
			Constants.todayPrice = 0;
			Constants.todaynumber = 0;
		}

	}

	/**
	 * spf is already set in the constructor; this recreates it only if it has become null.
	 */
	private void checkSpf() {
		if (spf == null) {
			spf = context.getSharedPreferences("price_limit_file", Context.MODE_PRIVATE);
		}
	}

	/**
	 * Fills an empty DATATIME with today's date, then joins the first two dash-separated parts, so
	 * "yyyy-MM-dd" becomes "yyyy-MM". A value without exactly three parts yields "".
	 */
	private String getMonth() {
		try {
			if (TextUtils.isEmpty(Constants.DATATIME)) {
				Constants.DATATIME = getdate();
			}
			String month = "";
			if (Constants.DATATIME.contains("-")) {
				String[] times = Constants.DATATIME.split("-");
				if (times.length == 3) {
					month = times[0] + "-" + times[1];
				}
			}
			return month;
		} catch (Exception e) {

		}
		// Reached only when the code above throws. Time.month is zero-based and unpadded, so this
		// form differs from the yyyy-MM one.
		Time t = new Time();
		t.setToNow();
		return t.year + "-" + t.month;
	}

}
