/*
 * Implements a Cordova plugin that reads and switches the device's preferred mobile APN between
 * two carrier entries, ctnet and ctwap, through the system telephony carriers content provider,
 * and fetches a phone-number page through the wap proxy. execute dispatches on the action string.
 * APN rows are found by matching their user, password and, for wap, proxy columns, and a switch
 * writes the chosen _id to the preferapn URI. For getPhoneNumber the current APN is read, switched
 * to wap if needed, the request is retried, then net is restored. getPhoneNumber changes JVM-wide
 * proxy properties and the default Authenticator while it runs, so other HTTP traffic in the
 * process sees them during that time.
 */
package org.apache.cordova;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.zendetro.platform.client.hx_mobile.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONException;

public class NetworkTypeManager extends Plugin {

	// 定义WapProxy和WapPort
	public static final String ctWapProxy = "10.0.0.200";
	public static final String ctWapPort = "80";
	public static final String ctnetUser = "ctnet@mycdma.cn";
	public static final String ctwapUser = "ctwap@mycdma.cn";
	public static final String ctpassWord = "vnet.mobi";
	public static final String strNet = "ctnet";
	public static final String strWap = "ctwap";

	/**
	 * Cached row ids, where "-1" means not found yet; only getNET_WAP_ID writes them, while
	 * getNetId and getWapId run a fresh query on each call.
	 */
	private String ctnetID = "-1";
	private String ctwapID = "-1";

	/**
	 * Fields and values are paired by position: "proxy" is at index 4 in WAPFIELDS, so it takes
	 * ctWapProxy from index 4 of WAPVALUES. The net lists leave out proxy and port.
	 */
	private final List<String> WAPFIELDS = Arrays.asList(new String[] { "name", "apn",
			"user", "password", "proxy", "port" });

	private final List<String> WAPVALUES = Arrays.asList(new String[] { strWap, strWap,
			ctwapUser, ctpassWord, ctWapProxy, ctWapPort });

	private final List<String> NETFIELDS = Arrays.asList(new String[] { "name", "apn",
			"user", "password" });

	private final List<String> NETVALUES = Arrays.asList(new String[] { strNet, strNet,
			ctnetUser, ctpassWord });

	// APN全部信息的URI
	public static final String allApnUri = "content://telephony/carriers";

	// 当前使用APN的URI
	public static final String preferApnUri = "content://telephony/carriers/preferapn";

	/**
	 * Executes the request and returns PluginResult.
	 * 
	 * @param action
	 *            The action to execute.
	 * @param args
	 *            JSONArry of arguments for the plugin.
	 * @param callbackId
	 *            The callback id used when calling back into JavaScript.
	 * @return A PluginResult object with a status and message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		// Stays null unless a branch falls through to the end or a JSONException is caught.
		PluginResult result = null;
		try {
			// Starts empty, so error results carry an empty message and the empty check after an
			// APN switch can detect a failed read.
			String jsonStrList = "";
			if (action.equals("getPhoneNumber")) {// 通过ctwap读取手机号
				String currenttype = getPreferAPN();
				// On net, the flow is: switch to wap, wait 2 s, then make up to 10 attempts, each
				// preceded by a 1 s sleep and allowed up to 5 s connect plus 5 s read. It stops at
				// the first non-empty body and restores net whether or not a number was read.
				if (strNet.equals(currenttype)) {
					// 1 切换到ctwap
					boolean wapr = setPreferAPN(getWapId());
					// Fails when no wap row exists (id "-1") or the update changes no rows;
					// nothing has been switched yet, so nothing needs restoring.
					if (!wapr) {
						return new PluginResult(Status.ERROR, jsonStrList);// 切换网络错误
					}

					int times = 10;
					try {
						Thread.sleep(2000);
					} catch (Exception e) {
					}
					for (int i = 0; i < times; i++) {
						try {
							// 2 延时
							Thread.sleep(1000);
						} catch (Exception e) {
						}
						// 3 发送读号请求
						jsonStrList = getPhoneNumber(args.getString(0));
						if (!"".equals(jsonStrList)) {
							break;
						}
					}
					// 4 切换到原网络环境
					setPreferAPN(getNetId());
				} else if (strWap.equals(currenttype)) {
					// Already on wap: one attempt only, and the device is then moved to net, so it
					// ends on net even though it started on wap. When the current type is
					// "unknown", no request is made and the empty result becomes an error.
					jsonStrList = getPhoneNumber(args.getString(0));
					setPreferAPN(getNetId());
				}

				if (jsonStrList.equals("")) {
					return new PluginResult(Status.ERROR, jsonStrList);
				}
			} else if (action.equals("setPreferAPN")) {

				// A failed switch returns OK with a false payload, so the caller must read the
				// boolean, not the status. A successful switch is then checked with up to 10 pings
				// spaced 1 s apart. An argument other than ctnet or ctwap falls through to OK with
				// "".
				if (strNet.equals(args.getString(0))) {
					boolean setr = setPreferAPN(getNetId());
					if (!setr) {
						return new PluginResult(Status.OK, setr);
					}

					boolean netState = false;
					// 等待10S 的相应时间
					for (int i = 0; i < 10; i++) {
						try {
							if (ping()) {
								netState = true;
								break;
							} else {
								Thread.sleep(1000);
							}
						} catch (Exception e) {
						}
					}
					// The switch took effect but no ping succeeded within the polling window.
					if (!netState) {
						return new PluginResult(Status.IO_EXCEPTION,
								jsonStrList);// 请求响应异常
					}
					return new PluginResult(Status.OK, setr);
				} else if (strWap.equals(args.getString(0))) {
					// The wap switch is reported at once, without any reachability check.
					boolean setr = setPreferAPN(getWapId());
					return new PluginResult(Status.OK, setr);
				}

			} else if (action.equals("getPreferAPN")) {
				// Yields "ctnet", "ctwap" or "unknown".
				jsonStrList = getPreferAPN();
			} else if (action.equals("checkNetWifi")) {
				jsonStrList = checkNetWifi();
				return new PluginResult(Status.OK, jsonStrList);
			} else if (action.equals("insertWapItemValue")) {
				Uri retVal = insertWapItemValue();
				// A null Uri means the provider did not insert the row.
				if (retVal == null) {
					return new PluginResult(Status.ERROR, jsonStrList);// 插入被拒绝
				}
				return new PluginResult(Status.OK, retVal.toString());
			} else if (action.equals("insertNetItemValue")) {
				Uri retVal = insertNetItemValue();
				if (retVal == null) {
					return new PluginResult(Status.ERROR, jsonStrList);// 插入被拒绝
				}
				return new PluginResult(Status.OK, retVal.toString());
			} else if(action.equals("insertNetItemValue")){
				Uri retVal = insertNetItemValue();
				return new PluginResult(Status.OK, retVal.toString());
			} else if(action.equals("getMobileType")){
				int retVal = getMobileType(ctx.getApplicationContext());
				return new PluginResult(Status.OK, retVal);
			}
			// getPreferAPN and any unmatched action end here with OK and the current string.
			result = new PluginResult(Status.OK, jsonStrList);

		} catch (JSONException jsonEx) {
			// Thrown by args.getString(0) when the first argument is missing or cannot be read as
			// a string.
			result = new PluginResult(Status.JSON_EXCEPTION);
		}
		return result;
	}

	/**
	 * Identifies if action to be executed returns a value and should be run
	 * synchronously.
	 * 
	 * @param action
	 *            The action to execute
	 * @return T=returns value
	 */
	@Override
	public boolean isSynch(String action) {
		// Returns true only for the listed actions, none of which execute handles, so this is
		// false for every action this plugin serves.
		if (action.equals("alert")) {
			return true;
		} else if (action.equals("confirm")) {
			return true;
		} else if (action.equals("activityStart")) {
			return true;
		} else if (action.equals("activityStop")) {
			return true;
		} else if (action.equals("progressStart")) {
			return true;
		} else if (action.equals("progressValue")) {
			return true;
		} else if (action.equals("progressStop")) {
			return true;
		}

		return false;
	}

	/**
	 * 获取CTNET和CTWAP的_id
	 */
	private void getNET_WAP_ID() {
		// Scans every carrier row and keeps the first net match and the first wap match, stopping
		// once both are set. A row whose user is null throws inside the try and is skipped.
		Uri uri = Uri.parse(allApnUri);
		Cursor mCursor = ctx.getActivity()
				.getContentResolver().query(uri, null, null, null, null);

		while (mCursor != null && mCursor.moveToNext()) {

			String proxy = mCursor.getString(mCursor.getColumnIndex("proxy"));
			String user = mCursor.getString(mCursor.getColumnIndex("user"));
			String passWord = mCursor
					.getString(mCursor.getColumnIndex("password"));

			try {
				if ("-1".equals(ctnetID)
						&& (user.equals(ctnetUser)) && ctpassWord.equals(passWord)) {
					// ctnet id
					ctnetID = mCursor.getString(mCursor.getColumnIndex("_id"));
				} else if ("-1".equals(ctwapID) && (!"".equals(proxy))
						&& user.equals(ctwapUser)
						&& ctpassWord.equals(passWord)) {
					ctwapID = mCursor.getString(mCursor.getColumnIndex("_id"));
				}

				if (!"-1".equals(ctnetID) && !"-1".equals(ctwapID)) {
					break;
				}
			} catch (Exception ex) {
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}
	}

	/**
	 * 获取网络环境id
	 */
	private String getNetId() {
		// Returns the _id of the first row with the net user and password, ignoring proxy, or "-1"
		// when none matches.
		String netId = "-1";
		Uri uri = Uri.parse(allApnUri);
		Cursor mCursor = ctx.getActivity()
				.getContentResolver().query(uri, null, null, null, null);

		while (mCursor != null && mCursor.moveToNext()) {

			String proxy = mCursor.getString(mCursor.getColumnIndex("proxy"));
			String user = mCursor.getString(mCursor.getColumnIndex("user"));
			String passWord = mCursor
					.getString(mCursor.getColumnIndex("password"));

			try {
				if ((user.equals(ctnetUser)) && ctpassWord.equals(passWord)) {
					// ctnet id
					netId = mCursor.getString(mCursor.getColumnIndex("_id"));
					break;
				}
			} catch (Exception ex) {
			}
		}
		if (mCursor != null) {
			mCursor.close();
		}

		return netId;
	}

	/**
	 * 获取wap环境id
	 */
	private String getWapId() {
		// A wap match also needs a proxy exactly equal to ctWapProxy, so a wap row with another
		// proxy yields "-1".
		String wapId = "-1";
		Uri uri = Uri.parse(allApnUri);
		Cursor mCursor = ctx.getActivity()
				.getContentResolver().query(uri, null, null, null, null);

		while (mCursor != null && mCursor.moveToNext()) {

			String proxy = mCursor.getString(mCursor.getColumnIndex("proxy"));
			String user = mCursor.getString(mCursor.getColumnIndex("user"));
			String passWord = mCursor
					.getString(mCursor.getColumnIndex("password"));

			try {
				if (((user.equals(ctwapUser))
						&& ctpassWord.equals(passWord) && ctWapProxy
							.equals(proxy))) {
					// APN的id
					wapId = mCursor.getString(mCursor.getColumnIndex("_id"));
					break;
				}
			} catch (Exception ex) {

			}
		}
		if (mCursor != null) {
			mCursor.close();
		}

		return wapId;
	}

	/**
	 * 获取当前使用的接入点名称(APN)
	 */
	private String getPreferAPN() {
		// The preferred row's _id is compared with fresh getNetId and getWapId results, each of
		// which queries the full table again; a preferred id that matches neither stays "unknown".
		String strAPN = "unknown";
		Uri uri = Uri.parse(preferApnUri);
		Cursor cr = ctx.getActivity().getContentResolver().query(uri, null, null,
				null, null);
		if (cr != null && cr.moveToFirst()) {
			String preferAPN = cr.getString(cr.getColumnIndex("_id"));
			if (preferAPN.equals(getNetId())) {
				strAPN = strNet;
			}
			if (preferAPN.equals(getWapId())) {
				strAPN = strWap;
			}
		}
		if (cr != null) {
			cr.close();
		}
		return strAPN;
	}

	/**
	 * 设置用接入点（APN）
	 * 
	 * @param apn_id
	 *            从系统中获取该接入点所对应的id,
	 * @return 返回true即为修改接入点（APN)成功
	 */
	public boolean setPreferAPN(String apn_id) {
		boolean updated = false;
		// Guards against writing the not-found sentinel as the preferred APN.
		if ("-1".equals(apn_id)) {
			return updated;
		}

		Uri uri = Uri.parse(preferApnUri);
		ContentValues value = new ContentValues();
		value.put("apn_id", apn_id);
		int upr = ctx.getActivity().getContentResolver().update(uri, value,
				null, null);
		// Success means the provider reported at least one changed row.
		if (upr > 0) {
			updated = true;
		}

		return updated;
	}

	/**
	 * 插入WAP接入点到系统
	 */
	public Uri insertWapItemValue() {
		Uri uri = Uri.parse(allApnUri);
		ContentValues values = new ContentValues();

		for (String field : WAPFIELDS) {
			values.put(field, WAPVALUES.get(WAPFIELDS.indexOf(field)));
		}
		// The new row's id is taken from the returned Uri and made preferred; a null Uri gives
		// "-1", which setPreferAPN ignores. The boolean from that switch is not returned.
		Uri r = ctx.getActivity().getContentResolver().insert(uri, values);
		String id = parseUri2Id(r);
		this.setPreferAPN(id);
		return r;
	}

	/**
	 * 插入NET接入点到系统
	 */
	public Uri insertNetItemValue() {
		Uri uri = Uri.parse(allApnUri);
		ContentValues values = new ContentValues();

		for (String field : NETFIELDS) {
			values.put(field, NETVALUES.get(NETFIELDS.indexOf(field)));
		}
		// Unlike the wap insert, this does not make the new row preferred.
		Uri r = ctx.getActivity().getContentResolver().insert(uri, values);
		return r;
	}

	private String parseUri2Id(Uri uri) {
		if (uri == null)
			return "-1";
		String s = uri.toString();
		return s.substring(s.lastIndexOf("/") + 1);
	}

	/**
	 * Sets the process-wide HTTP proxy properties and the default Authenticator for this request
	 * and clears them afterwards, so later requests, ping included, go direct. Returns the body
	 * with line breaks removed, or "" on a failure.
	 */
	public String getPhoneNumber(String hostUrl) {
		// The outer finally runs after the body string has been built, so the proxy settings stay
		// in place for the whole request.
		try {
			// 设置http.proxyHost和http.proxyPort
			System.getProperties().setProperty("proxySet", "true");
			System.getProperties().setProperty("http.proxyHost",
					ctWapProxy);
			System.getProperties().setProperty("http.proxyPort", ctWapPort);
			// Authenticator
			Authenticator
					.setDefault(new MyAuthenticator(ctwapUser, ctpassWord));

			
			StringBuffer sb = new StringBuffer();
			BufferedReader buffer = null;
			try {
				URL url = new URL(hostUrl);
				HttpURLConnection urlConn = (HttpURLConnection)url.openConnection();
				// Bounds each attempt to 5 s connect plus 5 s read; the retry loop in execute adds
				// its sleeps on top of this.
				urlConn.setConnectTimeout(5000);
				urlConn.setReadTimeout(5000);	
				buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));
				String line = "";
				while ((line = buffer.readLine()) != null) {
					sb.append(line);
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Drops any partial body so the caller sees "" and treats the read as failed.
				sb.setLength(0);
			} finally {
				try {
					// buffer is still null when the URL or connection failed; the resulting
					// exception is caught and printed here.
					buffer.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
			return sb.toString();
		} finally {
			System.getProperties().remove("proxySet");
			System.getProperties().remove("http.proxyHost");
			System.getProperties().remove("http.proxyPort");
			Authenticator.setDefault(null);
		}
	}

	/**
	 * 返回当前网络类型：移动网络时为APN名称，wifi时为"wifi"，否则为"-1"
	 */
	public String checkNetWifi() {
		ConnectivityManager cmgr = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		// A connected mobile network takes priority over wifi. Its result comes from getPreferAPN,
		// so it can be "unknown".
		NetworkInfo mobile = cmgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) {
			return this.getPreferAPN();
		} else if (cmgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI).getState() == NetworkInfo.State.CONNECTED) {
			return "wifi";
		} else {
			return "-1";
		}
	}

	/**
	 * 检查网络是否可用
	 */
	private boolean ping() {
		// Reads the PhoneNumberServer key from the raw properties resource and falls back to a
		// fixed default URL when the key is missing or empty. It counts as reachable only when the
		// whole body is read without an exception; the body itself is discarded. Because
		// getPhoneNumber clears the proxy properties, this request goes without the wap proxy.
		boolean reachable = false;
		try {
			Properties pro = new Properties();
			pro.load(ctx.getResources().openRawResource(R.raw.local));
			String url = pro.getProperty("PhoneNumberServer");
			if (url == null || "".equals(url)) {
				url = "http://www.baidu.com";
			}
			URL u = new URL(url);
			HttpURLConnection urlConn = (HttpURLConnection)u.openConnection();
			// 1 s timeouts keep each poll in execute short.
			urlConn.setConnectTimeout(1000);
			urlConn.setReadTimeout(1000);
			BufferedReader buffer = new BufferedReader(new InputStreamReader(
					urlConn.getInputStream()));

			String line = "";

			StringBuffer sb = new StringBuffer();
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
	 * 根据SIM卡运营商代码判断类型：
	 * 46000/46002返回2，46001返回1，46003返回3，其他返回0
	 * @param context
	 */
	private int getMobileType(Context context) {
		int type = 0;
		TelephonyManager telephonyManager = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);

		String simOperator = telephonyManager.getSimOperator();
		// An empty operator string gives 0. For example, "46001" gives 1 and any unlisted code
		// gives 0.
		if (simOperator.length() > 0) {
			if (simOperator.equals("46000") || simOperator.equals("46002")) {
				type = 2;
			} else if (simOperator.equals("46001")) {
				type = 1;
			} else if (simOperator.equals("46003")) {
				type = 3;
			}
		}
		return type;
	}

	/**
	 * Returns the same fixed credentials for every authentication request, whatever the host. It
	 * is installed only while getPhoneNumber runs.
	 */
	class MyAuthenticator extends Authenticator {
		private String user = "";
		private String password = "";

		public MyAuthenticator(String user, String password) {
			this.user = user;
			this.password = password;
		}

		@Override
		protected PasswordAuthentication getPasswordAuthentication() {
			return new PasswordAuthentication(user, password.toCharArray());
		}
	}

}
