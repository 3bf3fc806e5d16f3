/*
 * Player, operator and game settings are kept as public mutable statics, shared by every caller in
 * the process with no locking; the game writes them and the limit logic reads them.
 */
package com.obtalor.PaymentSdkV2;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;

/** What the game sets about the player, the operator and itself. */
public class PaymentJoy {

	public static String mOperatorIccid = "";
	public static String Uid = "";
	public static String mOperatorName = "";
	public static String mOperator = "";
	public static String regtime = "";
	public static JSONArray mCTopen = null;
	public static String gameid = "";
	public static String cid = "";

	public static String getgameid() {
		return gameid;
	}

	public static String getcid() {
		return cid;
	}

	/**
	 * Gives a per-install id: the first call stores a random UUID with a synchronous commit, and
	 * later calls, across restarts too, return that value until the app's data is cleared.
	 */
	public static String GetUuid(Context context) {
		SharedPreferences spf = context.getSharedPreferences("uuid_file", Context.MODE_PRIVATE);
		String uuid = spf.getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			spf.edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}
}
