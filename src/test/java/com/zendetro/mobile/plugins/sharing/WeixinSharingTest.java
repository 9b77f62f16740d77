/*
 * Exercises the WeChat sharing plug-in through a running page. Before each method an app id is
 * registered; then actions are sent with JSON arguments and the intent built for the WeChat
 * package is inspected. One blue 300x150 PNG serves as the picture in every form the plug-in
 * accepts: base64, a file URL, and local HTTP and HTTPS servers. Every thumbnail must come back as
 * 200x200. WeChat's answer is replayed through the entry activity to check the script evaluated in
 * the page, and destroying the page must clear the plug-in's static state.
 */
package com.zendetro.mobile.plugins.sharing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.apache.cordova.Page;
import org.apache.cordova.StandAlone;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeixinSharingTest {
	/**
	 * The service name that Page routes the calls to.
	 */
	private static final String SHARING = "WeixinSharing";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private ActivityController<StandAlone> controller;
	private StandAlone page;
	private byte[] png;
	private File file;

	@Before
	public void registered() throws Exception {
		// A fresh page for every method; register runs against it before anything is sent.
		controller = Robolectric.buildActivity(StandAlone.class).setup();
		page = controller.get();
		// Registering with a non-empty id must succeed before any send.
		assertEquals("OK", Page.call(page, SHARING, "register", "[\"wx0123\"]").getString("status"));

		// The 2:1 shape shows that the thumbnail is made square while the full image keeps its
		// width of 300.
		Bitmap picture = Bitmap.createBitmap(300, 150, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.BLUE);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		png = out.toByteArray();
		file = folder.newFile("picture.png");
		try (FileOutputStream fileOut = new FileOutputStream(file)) {
			fileOut.write(png);
		}
	}

	private Intent send(String action, Object... args) throws Exception {
		// Arguments become a JSON array, so Java ints and booleans arrive as JSON values: ("你好",
		// true) gives ["你好",true].
		Intent intent = Page.send(page, SHARING, action, new JSONArray(args).toString());
		// Every send must target the WeChat package.
		assertEquals("com.tencent.mm", intent.getPackage());
		return intent;
	}

	/** Serves the picture at /picture.png and starts the server. */
	private void servePicture(HttpServer server) {
		// The length is sent up front, so the client reads exactly png.length bytes.
		server.createContext("/picture.png", exchange -> {
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(png);
			}
		});
		server.start();
	}

	/**
	 * Thumbnails are 200x200 whatever the source's shape, here 300x150.
	 */
	private static void assertThumbnail(Intent intent) {
		byte[] thumb = intent.getByteArrayExtra("thumbData");
		Bitmap bitmap = BitmapFactory.decodeByteArray(thumb, 0, thumb.length);
		assertEquals(200, bitmap.getWidth());
		assertEquals(200, bitmap.getHeight());
	}

	@Test
	public void registerNeedsAnAppId() throws Exception {
		// The register in setup stored the id statically; an empty id is refused with ERROR.
		assertEquals("wx0123", WeixinSharingPlugin.APP_ID);
		assertEquals("ERROR", Page.call(page, SHARING, "register", "[\"\"]").getString("status"));
	}

	@Test
	public void sendsTextToAChatAndToTheTimeline() throws Exception {
		Intent chat = send("sendTxt", "你好");
		assertEquals("你好", chat.getStringExtra("text"));
		assertEquals("你好", chat.getStringExtra("description"));
		// Scene 0 is a chat; a trailing true selects scene 1, the timeline.
		assertEquals(0, chat.getIntExtra("scene", -1));
		// The transaction id begins with the message kind; the entry-activity method below replays
		// "text1".
		assertTrue(chat.getStringExtra("transaction").startsWith("text"));
		assertEquals(1, send("sendTxt", "你好", true).getIntExtra("scene", -1));
	}

	@Test
	public void sendsAPictureFromBase64AFileAndAUrl() throws Exception {
		// The first argument picks the source, 0 base64, 1 file URL and 2 HTTP URL, and the last
		// one is the timeline flag.
		Intent base64 = send("sendPic", 0, Base64.encodeToString(png, Base64.DEFAULT), false);
		byte[] image = base64.getByteArrayExtra("imageData");
		assertEquals(300, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
		assertThumbnail(base64);

		Intent fromFile = send("sendPic", 1, "file://" + file.getPath(), true);
		// A file URL is passed on as its plain path, without the scheme.
		assertEquals(file.getPath(), fromFile.getStringExtra("imagePath"));
		assertEquals(1, fromFile.getIntExtra("scene", -1));
		assertThumbnail(fromFile);

		// Port 0 lets the system choose a free port, which is read back from getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		servePicture(server);
		try {
			Intent fromUrl = send("sendPic", 2, "http://127.0.0.1:" + server.getAddress().getPort()
					+ "/picture.png", false);
			image = fromUrl.getByteArrayExtra("imageData");
			assertEquals(300, BitmapFactory.decodeByteArray(image, 0, image.length).getWidth());
			assertThumbnail(fromUrl);
		} finally {
			// Stops the server at once so the port is freed even when an assertion failed.
			server.stop(0);
		}

		// Without the timeline flag the call fails with ERROR instead of falling back to a
		// default.
		assertEquals("ERROR", Page.call(page, SHARING, "sendPic",
				new JSONArray(new Object[] { 1, "file://" + file.getPath() }).toString())
				.getString("status"));
	}

	@Test
	public void sendsMusicInNormalAndLowBand() throws Exception {
		// Music takes one JSON object; without isLowBand the data URL goes to musicDataUrl.
		Intent normal = send("sendMusic", new org.json.JSONObject().put("dataUrl", "http://m/a.mp3")
				.put("url", "http://m/a").put("title", "歌").put("description", "曲"));
		assertEquals("http://m/a.mp3", normal.getStringExtra("musicDataUrl"));
		assertEquals("http://m/a", normal.getStringExtra("musicUrl"));
		assertEquals("歌", normal.getStringExtra("title"));
		assertEquals("曲", normal.getStringExtra("description"));

		Intent lowBand = send("sendMusic", new org.json.JSONObject().put("dataUrl", "http://m/b.mp3")
				.put("isLowBand", true).put("isTimelineCb", true).put("imgUrl", "file://" + file));
		assertEquals("http://m/b.mp3", lowBand.getStringExtra("musicLowBandDataUrl"));
		assertNull(lowBand.getStringExtra("musicDataUrl"));
		assertEquals(1, lowBand.getIntExtra("scene", -1));
		assertThumbnail(lowBand);
	}

	@Test
	public void sendsAVideoAndAWebPage() throws Exception {
		// Arguments: URL, title, description, two flags, then the thumbnail URL.
		Intent video = send("sendVideo", "http://v/1.mp4", "片", "视频", false, false,
				"file://" + file);
		assertEquals("http://v/1.mp4", video.getStringExtra("videoUrl"));
		assertEquals("片", video.getStringExtra("title"));
		assertThumbnail(video);

		// Without the flag and image arguments no thumbnail is attached.
		Intent plain = send("sendWebPage", "http://w/", "页", "网页");
		assertEquals("http://w/", plain.getStringExtra("webpageUrl"));
		assertEquals("网页", plain.getStringExtra("description"));
		assertNull(plain.getByteArrayExtra("thumbData"));
		assertThumbnail(send("sendWebPage", "http://w/", "页", "网页", true, "file://" + file));
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // the JVM's own TLS, which Robolectric's Conscrypt breaks
	public void thumbnailsComeOverHttpsAndOtherSchemesAreLeftOut() throws Exception {
		// A certificate for 127.0.0.1 that the server shows and, while the test runs, the JVM trusts.
		File store = new File(folder.getRoot(), "tls.p12");
		// Must match the storepass given to keytool, or loading the store fails.
		char[] password = "changeit".toCharArray();
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
				"-genkeypair", "-keyalg", "RSA", "-alias", "tls", "-dname", "CN=127.0.0.1", "-ext",
				"SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass",
				"changeit").start().waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store)) {
			keys.load(in, password);
		}
		// The one store serves as both the server's key and the client's trust anchors, which lets
		// the self-signed certificate verify.
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, password);
		TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trust.init(keys);
		// SunJSSE is named explicitly so the JVM's TLS is used, in line with the annotation.
		SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		servePicture(server);
		// The old default is kept so the finally block restores it for later methods.
		SSLSocketFactory systemTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection instances made from here on trust the test certificate.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			String https = "https://127.0.0.1:" + server.getAddress().getPort() + "/picture.png";
			assertThumbnail(send("sendMusic", new org.json.JSONObject().put("dataUrl", "http://m/a.mp3")
					.put("imgUrl", https)));
			assertThumbnail(send("sendVideo", "http://v/1.mp4", "片", "视频", false, false, https));
			assertThumbnail(send("sendWebPage", "http://w/", "页", "网页", false, https));
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(systemTls);
			server.stop(0);
		}

		// Nothing serves ftp here; in all three actions the send still succeeds and thumbData is
		// simply left out.
		String ftp = "ftp://127.0.0.1/picture.png";
		assertNull(send("sendMusic", new org.json.JSONObject().put("dataUrl", "http://m/a.mp3")
				.put("imgUrl", ftp)).getByteArrayExtra("thumbData"));
		assertNull(send("sendVideo", "http://v/1.mp4", "片", "视频", false, false, ftp)
				.getByteArrayExtra("thumbData"));
		assertNull(send("sendWebPage", "http://w/", "页", "网页", false, ftp)
				.getByteArrayExtra("thumbData"));
	}

	@Test
	public void weChatsAnswerReachesThePage() {
		// Each code has its own message in the win(...) call that the page receives.
		for (int code : new int[] { 0, -2 }) {
			// The entry activity passes WeChat's answer to the page registered in setup and
			// finishes itself.
			com.zendetro.platform.client.hxshxz_mobile.wxapi.WXEntryActivity entry = Robolectric
					.buildActivity(com.zendetro.platform.client.hxshxz_mobile.wxapi.WXEntryActivity.class,
							new Intent().putExtra("errCode", code).putExtra("transaction", "text1"))
					.setup().get();
			assertTrue(entry.isFinishing());
			assertEquals(code == 0 ? "plugins.sharing.WeixinSharing.callback.win(0,'分享成功');"
					: "plugins.sharing.WeixinSharing.callback.win(-2,'用户取消');",
					shadowOf(page.appView).getLastEvaluatedJavascript());
		}
	}

	@Test
	public void destroyForgetsActivityAndAppId() {
		assertSame(page, WeixinSharingPlugin.getActivity());
		// Takes the page through the rest of its lifecycle; after destroy both statics must be
		// null.
		controller.pause().stop().destroy();
		assertNull(WeixinSharingPlugin.getActivity());
		assertNull(WeixinSharingPlugin.APP_ID);
	}
}
