/*
 * Checks the APN plug-in against a real telephony content provider and a local socket that answers
 * every HTTP request with a phone number. A custom ProxySelector sends every JVM connection to
 * that socket, so the requested hosts are never resolved. The socket records which APN was
 * preferred when each request arrived, which shows the plug-in switching APNs around a request.
 * The carriers table is filled per method through insert and prefer, and results are checked by
 * status and message. After each method the socket is closed and the proxy, authenticator and
 * proxy properties are restored.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.android.providers.telephony.TelephonyProvider;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkTypeManagerTest {
	private static final String APN = "NetworkTypeManager";
	private static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	private static final Uri PREFERAPN = Uri.parse("content://telephony/carriers/preferapn");

	/**
	 * Captured at construction, before phone() replaces the default.
	 */
	private final ProxySelector systemProxies = ProxySelector.getDefault();
	private ServerSocket server;
	/** The preferred APN row at the time of each request that reached the server. */
	private final StringBuilder requests = new StringBuilder();
	private ContentResolver resolver;
	private StandAlone page;

	@Before
	public void phone() throws IOException {
		Robolectric.setupContentProvider(TelephonyProvider.class, "telephony");
		page = Robolectric.setupActivity(StandAlone.class);
		resolver = page.getContentResolver();

		// The wap proxy and every host the plug-in names are this server, through the JVM's
		// proxy selection.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			while (true) {
				try (Socket client = server.accept()) {
					// Only the request line is read, which is enough to know a request came;
					// headers are ignored.
					new BufferedReader(new InputStreamReader(client.getInputStream())).readLine();
					// The preferred row is looked up when the request arrives, so "ctwap" shows
					// that the plug-in switched before sending.
					requests.append(preferred()).append(' ');
					// HTTP/1.0 with no length: the body ends when the socket closes at the end of
					// the try.
					client.getOutputStream().write(
							"HTTP/1.0 200 OK\r\n\r\n18912345678\n".getBytes("UTF-8"));
				} catch (IOException closed) {
					// accept throws once the server is closed, which ends the thread; an error on
					// a single client ends it too.
					return;
				}
			}
		}).start();
		final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress());
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				// Every URI, whatever its host, goes to the local server as an HTTP proxy.
				return Collections.singletonList(proxy);
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@After
	public void restoreNetwork() throws IOException {
		server.close();
		ProxySelector.setDefault(systemProxies);
		// Cleared in case a method left the wap proxy settings behind.
		Authenticator.setDefault(null);
		System.clearProperty("proxySet");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	private String insert(String name, String user, String proxy) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("apn", name);
		values.put("user", user);
		values.put("password", "vnet.mobi");
		values.put("proxy", proxy);
		// Returns the new row's id, the last segment of the inserted URI, such as "2".
		return resolver.insert(CARRIERS, values).getLastPathSegment();
	}

	/** Rows 1 ctnet, 2 ctwap, 3 another operator's; the preferred one is given. */
	private void carriers(int preferred) {
		insert("ctnet", "ctnet@mycdma.cn", null);
		insert("ctwap", "ctwap@mycdma.cn", "10.0.0.200");
		insert("cmnet", "cmnet", null);
		prefer(preferred);
	}

	private void prefer(int row) {
		ContentValues values = new ContentValues();
		// The provider takes the row id as apn_id on the preferapn URI.
		values.put("apn_id", row);
		resolver.update(PREFERAPN, values, null, null);
	}

	private String preferred() {
		try (Cursor cursor = resolver.query(PREFERAPN, null, null, null, null)) {
			// Gives "none" when no row is preferred.
			return cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex("name")) : "none";
		}
	}

	private JSONObject call(String action, String args) throws Exception {
		return Page.call(page, APN, action, args);
	}

	private static void assertResult(String status, Object message, JSONObject result)
			throws Exception {
		assertEquals(status, result.getString("status"));
		// opt returns null for a missing message, which the JSON_EXCEPTION method relies on.
		assertEquals(message, result.opt("message"));
	}

	@Test
	public void getPhoneNumberReadsOverWapThenGoesBackToNet() throws Exception {
		// Starting on ctnet, the server sees ctwap, so the request went out over wap, and
		// afterwards net is preferred again.
		carriers(1);
		assertResult("OK", "18912345678", call("getPhoneNumber", "[\"http://phone.example/n\"]"));
		assertEquals("ctwap ", requests.toString());
		assertEquals("ctnet", preferred());
		// Back on net, requests no longer go through the wap proxy.
		assertNull(System.getProperty("http.proxyHost"));
		assertNull(Authenticator.getDefault());

		// Starting on wap, the plug-in still ends on net.
		prefer(2);
		assertResult("OK", "18912345678", call("getPhoneNumber", "[\"http://phone.example/n\"]"));
		assertEquals("ctnet", preferred());

		// With the server closed the request fails with ERROR and an empty message, and net is
		// still restored.
		server.close();
		assertResult("ERROR", "", call("getPhoneNumber", "[\"http://phone.example/n\"]"));
		assertEquals("ctnet", preferred());
	}

	@Test
	public void setPreferAPNSwitchesAndWaitsForTheNetwork() throws Exception {
		insert("ctwap", "ctwap@mycdma.cn", "10.0.0.200");
		// With no ctnet row yet, the message is false.
		assertResult("OK", false, call("setPreferAPN", "[\"ctnet\"]"));
		assertResult("OK", true, call("setPreferAPN", "[\"ctwap\"]"));
		assertEquals("ctwap", preferred());

		insert("ctnet", "ctnet@mycdma.cn", null);
		assertResult("OK", true, call("setPreferAPN", "[\"ctnet\"]"));
		assertEquals("ctnet", preferred());

		// With the server closed, the network wait fails with IO_EXCEPTION.
		server.close();
		assertResult("IO_EXCEPTION", "", call("setPreferAPN", "[\"ctnet\"]"));
	}

	@Test
	public void getPreferAPNNamesTheRow() throws Exception {
		carriers(1);
		assertResult("OK", "ctnet", call("getPreferAPN", "[]"));
		prefer(2);
		assertResult("OK", "ctwap", call("getPreferAPN", "[]"));
		prefer(3);
		// Row 3 belongs to another operator and is reported as "unknown".
		assertResult("OK", "unknown", call("getPreferAPN", "[]"));
	}

	@Test
	public void checkNetWifiNamesTheConnection() throws Exception {
		carriers(2);
		ConnectivityManager connectivity = (ConnectivityManager) page
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile connected on ctwap names the APN, wifi connected gives "wifi", and nothing
		// connected gives "-1".
		network(connectivity, ConnectivityManager.TYPE_MOBILE, true);
		network(connectivity, ConnectivityManager.TYPE_WIFI, false);
		assertResult("OK", "ctwap", call("checkNetWifi", "[]"));
		network(connectivity, ConnectivityManager.TYPE_MOBILE, false);
		network(connectivity, ConnectivityManager.TYPE_WIFI, true);
		assertResult("OK", "wifi", call("checkNetWifi", "[]"));
		network(connectivity, ConnectivityManager.TYPE_WIFI, false);
		assertResult("OK", "-1", call("checkNetWifi", "[]"));
	}

	private static void network(ConnectivityManager connectivity, int type, boolean connected) {
		// Detailed and plain state are set to match, so either one reads as connected or
		// disconnected.
		shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	@Test
	public void insertsTheWapAndNetRows() throws Exception {
		JSONObject wap = call("insertWapItemValue", "[]");
		// An empty table gives ids 1 and 2 in insert order, and inserting the wap row also makes
		// it preferred.
		assertResult("OK", "content://telephony/carriers/1", wap);
		assertEquals("ctwap", preferred());
		assertResult("OK", "content://telephony/carriers/2", call("insertNetItemValue", "[]"));
		try (Cursor rows = resolver.query(CARRIERS, null, null, null, null)) {
			rows.moveToFirst();
			assertEquals("ctwap ctwap ctwap@mycdma.cn vnet.mobi 10.0.0.200 80", row(rows));
			rows.moveToNext();
			assertEquals("ctnet ctnet ctnet@mycdma.cn vnet.mobi null null", row(rows));
		}
	}

	private static String row(Cursor cursor) {
		StringBuilder row = new StringBuilder();
		// The first column is skipped and the rest are joined with spaces; a null column prints as
		// "null".
		for (int i = 1; i < cursor.getColumnCount(); i++) {
			row.append(i > 1 ? " " : "").append(cursor.getString(i));
		}
		return row.toString();
	}

	@Test
	public void getMobileTypeFromTheSimOperator() throws Exception {
		shadowOf((TelephonyManager) page.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator("46003");
		// Operator 46003 gives type 3.
		assertResult("OK", 3, call("getMobileType", "[]"));
	}

	@Test
	public void aMissingArgumentIsAJsonException() throws Exception {
		// The empty array has no APN name, so reading it fails with JSON_EXCEPTION and no message.
		assertResult("JSON_EXCEPTION", null, call("setPreferAPN", "[]"));
	}
}
