/*
 * Cordova plugin that reads and switches the device's preferred APN through the telephony carriers
 * content provider, picking rows by their stored user, password and proxy columns. execute
 * dispatches on the action string; its phone-number path switches to the wap row, polls a
 * caller-given URL through a fixed HTTP proxy, switches back to the net row, then probes
 * connectivity by fetching a public page. getPhoneNumber sets process-wide proxy properties and
 * the default Authenticator for one request and clears them afterwards. The found row ids are kept
 * as instance state with "-1" meaning not found.
 */
package org.apache.cordova;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.phonegap.api.PhonegapActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class MobileNetManager extends Plugin {
	public static final String strNet = "ctnet";
	public static final String ctwapUser = "ctwap@mycdma.cn";
	public static final String ctnetUser = "ctnet@mycdma.cn";
	public static final String ctpassWord = "vnet.mobi";
	public static final String ctWapPort = "80";
	public static final String ctWapProxy = "10.0.0.200";
	public static final String strWap = "ctwap";
	public static final String preferApnUri = "content://telephony/carriers/preferapn";
	public static final String allApnUri = "content://telephony/carriers";
	public String callbackId;
	/**
	 * Written only by getNET_WAP_ID; "-1" marks an id not found yet.
	 */
	private String ctnetID = "-1";
	private String ctwapID = "-1";
	/**
	 * Parallel to the values list below: each field gets the value at the same index, so both
	 * lists must keep equal length and order.
	 */
	private final List<String> WAPFIELDS = Arrays.asList("name", "apn", "user", "password", "proxy",
			"port");
	private final List<String> WAPVALUES = Arrays.asList("ctwap", "ctwap",
			"ctwap@mycdma.cn", "vnet.mobi", "10.0.0.200", "80");
	private final List<String> NETFIELDS = Arrays.asList("name", "apn", "user",
			"password");
	private final List<String> NETVALUES = Arrays.asList("ctnet", "ctnet",
			"ctnet@mycdma.cn", "vnet.mobi");

	public void setContext(PhonegapActivity ctx) {
		super.setContext(ctx);
	}

	/**
	 * Any unknown action ends with OK and an empty result. A missing first argument makes
	 * args.getString(0) throw JSONException, which ends with JSON_EXCEPTION.
	 */
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult.Status status = PluginResult.Status.OK;
		String result = "";
		this.callbackId = callbackId;
		try {
			if (action.equals("getPhoneNumber")) {
				// getPreferAPN gives "ctnet", "ctwap" or "unknown"; on "unknown" neither switch
				// branch runs and only the connectivity probe below decides the outcome.
				String currenttype = getPreferAPN();
				if ("ctnet".equals(currenttype)) {
					if (setPreferAPN(getWapId())) {
						// Up to 10 attempts, sleeping 3000 ms before each, so about 30 s plus up
						// to 10 s of timeouts per request in the worst case; the loop stops at the
						// first non-empty body.
						int times = 10;
						for (int i = 0; i < times; i++) {
							try {
								Thread.sleep(3000L);
							} catch (Exception e) {
							}

							result = getPhoneNumber(args.getString(0));
							if (!"".equals(result)) {
								break;
							}
						}
						// Switches back to the net row whether or not a number was found. If no
						// wap row exists, getWapId gives "-1", the switch returns false and the
						// method returns ERROR without probing.
						setPreferAPN(getNetId());
					} else {
						return new PluginResult(PluginResult.Status.ERROR,
								result);
					}
				}
				if ("ctwap".equals(currenttype)) {
					try {
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
					// A device already on the wap row gets one attempt after 1 s and is then moved
					// to the net row.
					result = getPhoneNumber(args.getString(0));
					setPreferAPN(getNetId());
				}

				boolean netState = false;
				// Up to 10 probes 1 s apart; if none succeeds the result is IO_EXCEPTION, still
				// carrying any number read.
				for (int i = 0; i < 10; i++) {
					try {
						if (ping()) {
							netState = true;
							break;
						}
						Thread.sleep(1000L);
					} catch (Exception e) {
					}
				}
				Log.d("...netState", String.valueOf(netState));
				if (!netState)
					return new PluginResult(PluginResult.Status.IO_EXCEPTION,
							result);
			} else {
				if (action.equals("setPreferAPN")) {
					// Success needs both a row update and a probe that gets through within five
					// tries; a failed update returns OK status with false as payload.
					if ("ctnet".equals(args.getString(0))) {
						boolean setr = setPreferAPN(getNetId());
						if (setr) {
							boolean netState = false;
							for (int i = 0; i < 5; i++) {
								try {
									if (ping()) {
										netState = true;
										break;
									}
									Thread.sleep(1000L);
								} catch (Exception e) {
								}
							}
							return netState ? new PluginResult(status, setr)
									: new PluginResult(
											PluginResult.Status.IO_EXCEPTION,
											result);
						}
						return new PluginResult(status, setr);
					}
					// The wap switch is returned without probing; any other argument falls through
					// to OK with an empty result.
					if ("ctwap".equals(args.getString(0))) {
						return new PluginResult(status,
								setPreferAPN(getWapId()));
					}
				} else {
					if (action.equals("getPreferAPN")) {
						result = getPreferAPN();
					} else {
						if (action.equals("checkNetWifi")) {
							return new PluginResult(status, checkNetWifi());
						}
						if (action.equals("insertWapItemValue")) {
							// A null Uri from the provider gives ERROR; otherwise the new row's
							// Uri string is returned.
							Uri r = insertWapItemValue();
							return r == null ? new PluginResult(PluginResult.Status.ERROR, result)
									: new PluginResult(status, r.toString());
						}
						if (action.equals("insertNetItemValue")) {
							Uri r = insertNetItemValue();
							return r == null ? new PluginResult(PluginResult.Status.ERROR, result)
									: new PluginResult(status, r.toString());
						}
						if (action.equals("insertNetItemValue"))
							return new PluginResult(status,
									insertNetItemValue().toString());
					}
				}
			}
			return new PluginResult(status, result);
		} catch (JSONException e) {
			Log.d("...ex", e.getMessage());
		}
		return new PluginResult(PluginResult.Status.JSON_EXCEPTION);
	}

	/**
	 * Only these two actions report true; the phone-number path with its sleeps and the inserts
	 * report false.
	 */
	public boolean isSynch(String action) {
		return (action.equals("setPreferAPN")) || (action.equals("checkNetWifi"));
	}

	/**
	 * One pass over all carrier rows, caching the first net row (user and password match) and the
	 * first wap row (same plus any non-empty proxy). The else-if lets one row fill only one id,
	 * and the loop ends once both ids are set.
	 */
	private void getNET_WAP_ID() {
		Uri uri = Uri.parse("content://telephony/carriers");
		Cursor cursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			String proxy = cursor.getString(cursor.getColumnIndex("proxy"));
			String user = cursor.getString(cursor.getColumnIndex("user"));
			String passWord = cursor.getString(cursor
					.getColumnIndex("password"));
			try {
				if (("-1".equals(this.ctnetID))
						&& (user.equals("ctnet@mycdma.cn"))
						&& ("vnet.mobi".equals(passWord))) {
					this.ctnetID = cursor.getString(cursor
							.getColumnIndex("_id"));
				} else if (("-1".equals(this.ctwapID))
						&& (!"".equals(proxy))
						&& (user.equals("ctwap@mycdma.cn"))
						&& ("vnet.mobi".equals(passWord))) {
					this.ctwapID = cursor.getString(cursor
							.getColumnIndex("_id"));
				}
				if (("-1".equals(this.ctnetID))
						|| ("-1".equals(this.ctwapID))) {
					continue;
				}
				break;
			} catch (Exception e) {
				// rows with missing values are skipped
			}
		}
		cursor.close();
	}

	/**
	 * Queries afresh on each call and returns the first row matching user and password, ignoring
	 * proxy, or "-1".
	 */
	private String getNetId() {
		String netId = "-1";
		Uri uri = Uri.parse("content://telephony/carriers");
		Cursor cursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			cursor.getString(cursor.getColumnIndex("proxy"));
			String user = cursor.getString(cursor.getColumnIndex("user"));
			String passWord = cursor.getString(cursor
					.getColumnIndex("password"));
			try {
				if ((user.equals("ctnet@mycdma.cn"))
						&& ("vnet.mobi".equals(passWord))) {
					netId = cursor
							.getString(cursor.getColumnIndex("_id"));
					break;
				}
			} catch (Exception e) {
				// rows with missing values are skipped
			}
		}
		cursor.close();
		Log.d("...getNetId", String.valueOf(netId));
		return netId;
	}

	/**
	 * Unlike getNET_WAP_ID, the wap row here must also carry the fixed proxy host.
	 */
	private String getWapId() {
		String wapId = "-1";
		Uri uri = Uri.parse("content://telephony/carriers");
		Cursor cursor = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		while (cursor != null && cursor.moveToNext()) {
			String proxy = cursor.getString(cursor.getColumnIndex("proxy"));
			String user = cursor.getString(cursor.getColumnIndex("user"));
			String passWord = cursor.getString(cursor
					.getColumnIndex("password"));
			try {
				if ((user.equals("ctwap@mycdma.cn"))
						&& ("vnet.mobi".equals(passWord))
						&& ("10.0.0.200".equals(proxy))) {
					wapId = cursor
							.getString(cursor.getColumnIndex("_id"));
					break;
				}
			} catch (Exception e) {
				// rows with missing values are skipped
			}
		}
		cursor.close();
		Log.d("....wapid", wapId);
		return wapId;
	}

	/**
	 * Compares the preferred row's id with getNetId and getWapId, each a full carriers query. A
	 * null or empty cursor leaves "unknown".
	 */
	private String getPreferAPN() {
		String strAPN = "unknown";
		Uri uri = Uri.parse("content://telephony/carriers/preferapn");
		Cursor cr = ctx.getActivity().getContentResolver().query(uri, null,
				null, null, null);
		if (cr != null && cr.moveToFirst()) {
			String preferAPN = cr.getString(cr.getColumnIndex("_id"));
			if (preferAPN.equals(getNetId())) {
				Log.d("...using", "ctnet");
				strAPN = "ctnet";
			}
			if (preferAPN.equals(getWapId())) {
				Log.d("...using", "ctwap");
				strAPN = "ctwap";
			}
		}
		if (cr != null) {
			cr.close();
		}
		return strAPN;
	}

	/**
	 * The "-1" sentinel skips the update and returns false; true only when the provider reports at
	 * least one row changed.
	 */
	public boolean setPreferAPN(String apn_id) {
		boolean updated = false;
		if (!"-1".equals(apn_id)) {
			Uri uri = Uri.parse("content://telephony/carriers/preferapn");
			ContentValues value = new ContentValues();
			value.put("apn_id", apn_id);
			int upr = ctx.getActivity().getContentResolver()
					.update(uri, value, null, null);
			Log.d("...upr", String.valueOf(upr));
			if (upr > 0) {
				updated = true;
			}
		}
		return updated;
	}

	/**
	 * Inserts the wap row and makes it preferred using the id from the returned Uri; a null Uri
	 * yields "-1", so no switch happens, and the Uri is returned either way.
	 */
	public Uri insertWapItemValue() {
		Uri uri = Uri.parse("content://telephony/carriers");
		ContentValues values = new ContentValues();
		for (String field : this.WAPFIELDS) {
			values.put(field, this.WAPVALUES.get(this.WAPFIELDS.indexOf(field)));
		}
		Uri r = ctx.getActivity().getContentResolver().insert(uri, values);
		String id = parseUri2Id(r);
		Log.d("...id", parseUri2Id(r));
		Log.d("...set", String.valueOf(setPreferAPN(id)));
		return r;
	}

	public Uri insertNetItemValue() {
		Uri uri = Uri.parse("content://telephony/carriers");
		ContentValues values = new ContentValues();
		for (String field : this.NETFIELDS) {
			values.put(field, this.NETVALUES.get(this.NETFIELDS.indexOf(field)));
		}
		Uri r = ctx.getActivity().getContentResolver().insert(uri, values);
		return r;
	}

	/**
	 * Takes the text after the last slash, for example ".../carriers/57" gives "57"; with no slash
	 * the whole string is returned.
	 */
	private String parseUri2Id(Uri uri) {
		if (uri == null)
			return "-1";
		String s = uri.toString();
		return s.substring(s.lastIndexOf("/") + 1);
	}

	/**
	 * Returns the response body with line breaks dropped, since readLine strips them before
	 * appending. The proxy properties are JVM-wide, so other HTTP traffic in the process uses the
	 * proxy during this call.
	 */
	public String getPhoneNumber(String hostUrl) {
		System.getProperties().setProperty("proxySet", "true");
		System.getProperties().setProperty("http.proxyHost",
				"10.0.0.200");
		System.getProperties().setProperty("http.proxyPort", "80");

		Authenticator.setDefault(new MyAuthenticator("ctwap@mycdma.cn",
				"vnet.mobi"));
		Log.d("...getPhoneNumber", hostUrl);
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = null;
		try {
			URL url = new URL(hostUrl);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			reader = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			String sCurrentLine = "";
			while ((sCurrentLine = reader.readLine()) != null) {
				sb.append(sCurrentLine);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Clears partial data so execute's non-empty check treats a broken read as no result.
			sb.setLength(0);
		} finally {
			try {
				// If opening failed, reader is still null; this catch absorbs the resulting
				// exception so the proxy cleanup below still runs.
				reader.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.getProperties().remove("proxySet");
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
			Authenticator.setDefault(null);
		}
		Log.d("...get", sb.toString());
		return sb.toString();
	}

	/**
	 * Mobile takes priority: connected mobile returns the APN type, else "wifi" if Wi-Fi is
	 * connected, else "-1".
	 */
	public String checkNetWifi() {
		ConnectivityManager cmgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobile = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			return getPreferAPN();
		}
		return cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED
				? "wifi"
				: "-1";
	}

	/**
	 * True only if the whole page is read within the 1 s connect and 1 s read timeouts; any
	 * exception gives false and the body is discarded.
	 */
	private boolean ping() {
		boolean reachable = false;
		try {
			String url = "http://www.baidu.com";
			URL u = new URL(url);
			HttpURLConnection urlConn = (HttpURLConnection) u.openConnection();
			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line = null;

			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
			buffer.close();
			reachable = true;
		} catch (Exception e) {

		}
		return reachable;
	}

	/**
	 * Maps specific SIM operator codes to 1, 2 or 3, two codes sharing 2; an empty or unlisted
	 * code gives 0.
	 */
	public int getMobileType(Context context) {
		int mobileType = 0;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String simOperator = telephonyManager.getSimOperator();
		if (simOperator.length() > 0) {
			if ((simOperator.equals("46000")) || (simOperator.equals("46002"))) {
				mobileType = 2;
			} else if (simOperator.equals("46001")) {
				mobileType = 1;
			} else if (simOperator.equals("46003")) {
				mobileType = 3;
			}
		}
		return mobileType;
	}

	/**
	 * Answers every authentication request with the stored user and password; installed as default
	 * only for the duration of getPhoneNumber.
	 */
	class MyAuthenticator extends Authenticator {
		private String user = "";
		private String password = "";

		public MyAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(this.user,
					this.password.toCharArray());
		}
	}
}
