/*
 * Exposes WeChat sharing to a Cordova page. execute dispatches on the action name, builds a
 * WXMediaMessage around a text, image, music, video or webpage object, and hands it to the IWXAPI
 * through sendReq. The register action has to come first, because it sets the static APP_ID and
 * creates the api field that every send uses. Send actions return NO_RESULT. The share outcome
 * arrives later in WXEntryActivity, which reads the static activity set here to deliver a
 * JavaScript callback. Any exception in a branch becomes an ERROR result that carries its message.
 */
package com.zendetro.mobile.plugins.sharing;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXMusicObject;
import com.tencent.mm.sdk.modelmsg.WXTextObject;
import com.tencent.mm.sdk.modelmsg.WXVideoObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.InputStream;
import java.net.URL;

import org.apache.cordova.api.LOG;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 
* @ClassName: WeixinSharingPlugin 
* @Description: 微信分享的实现
 */
public class WeixinSharingPlugin extends Plugin {

	/**
	 * 微信应用ID
	 */
	static String APP_ID=null;
	/**
	 * 微信API
	 */
	private IWXAPI api;
	/**
	 * 当前Activity
	 */
	private static Activity activity;

	/**
	 * Tags a request with the type plus the current time in milliseconds: type "img" at 12345 ms
	 * gives "img12345", and a null type gives just "12345". Two calls with the same type in the
	 * same millisecond produce the same value.
	 */
	String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type
				+ System.currentTimeMillis();
	}

	/**
	 * Read by WXEntryActivity to reach the page that should receive the share callback.
	 */
	public static Activity getActivity() {
		return activity;
	}

	public static void setActivity(Activity activity) {
		WeixinSharingPlugin.activity = activity;
	}

	@Override
	public PluginResult execute(String action, JSONArray data, String callback) {
		PluginResult result = null;

		activity = cordova.getActivity();

		try {

			if ("register".equals(action)) {
				
				// Kept static because WXEntryActivity builds its own api from it when WeChat
				// returns.
				WeixinSharingPlugin.APP_ID = data.getString(0);
				
				boolean registResult = false;
				try {
					// Both Exception and Error are caught, so a failure inside the WeChat SDK
					// leaves registResult false and reports ERROR instead of ending execute.
					api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
					registResult = api.registerApp(APP_ID);
				} catch (Exception e) {
					LOG.e("test",e.getLocalizedMessage());
				} catch (Error e) {
					LOG.e("test",e.getLocalizedMessage());
				}
				
				if (registResult) {
					result = new PluginResult(PluginResult.Status.OK);
				} else {
					result = new PluginResult(PluginResult.Status.ERROR);
				}

			} else if ("sendTxt".equals(action)) {

				// Expects data as [text, optional timeline flag]; without the flag the text goes
				// to a chat session.
				String text = data.getString(0);
				boolean isTimelineCb = false;

				if (data.length() > 1) {
					isTimelineCb = data.getBoolean(1);
				}

				// 初始化一个WXTextObject对象
				WXTextObject textObj = new WXTextObject();
				textObj.text = text;

				// 用WXTextObject对象初始化一个WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = textObj;

				msg.description = text;

				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("text"); // transaction字段用于唯一标识一个请求
				req.message = msg;
				// A true flag selects the timeline scene; otherwise the message goes to a chat
				// session.
				req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;

				// 调用api接口发送数据到微信
				api.sendReq(req);

				// NO_RESULT, because the outcome is only known once WeChat calls
				// WXEntryActivity.onResp.
				result = new PluginResult(PluginResult.Status.NO_RESULT);

			} else if ("sendPic".equals(action)) {

				WXMediaMessage msg = null;

				Bitmap bmp = null;
				WXImageObject imgObj = null;
				// data[0] picks the image source: 0 is base64 data, 1 is a file path or URI, and 2
				// is a URL, each given in data[1]. data[2] is the timeline flag and is required
				// here; if it is missing, getBoolean throws and the action yields ERROR.
				switch (data.getInt(0)) {
				case 0:// base64
					String imgData = data.getString(1);
					byte[] byteArray = Base64.decode(imgData, Base64.DEFAULT);
					bmp = BitmapFactory.decodeByteArray(byteArray, 0,
							byteArray.length);
					// 初始化WXImageObject对象
					imgObj = new WXImageObject(bmp);
					break;
				case 1:// file
					String path = data.getString(1);
					if (path.startsWith("file://")) {
						path = path.replace("file://", "");
					} else if (path.startsWith("content://")) {
						Uri uri = Uri.parse(path);
						String[] proj = { MediaStore.Images.Media.DATA };
						@SuppressWarnings("deprecation")
						Cursor actualimagecursor = activity.managedQuery(uri,
								proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						path = actualimagecursor
								.getString(actual_image_column_index);
					}

					// The file case hands WeChat the path instead of bitmap data; the bitmap
					// decoded next only feeds the thumbnail.
					imgObj = new WXImageObject();

					imgObj.imagePath = path;

					bmp = BitmapFactory.decodeFile(path);
					break;
				case 2:// url
					String url = data.getString(1);
					// The stream is read on the thread running execute and closed after decoding;
					// a failed open throws into the outer catch.
					InputStream in = new URL(url).openStream();
					bmp = BitmapFactory.decodeStream(in);
					in.close();
					imgObj = new WXImageObject(bmp);

					break;
				default:
					break;
				}

				boolean isTimelineCb = data.getBoolean(2);

				msg = new WXMediaMessage();
				msg.mediaObject = imgObj;

				// Scales to exactly 200×200 regardless of aspect ratio, so a 400×100 image comes
				// out squashed into a square.
				Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200,
						true);
				// The source bitmap is recycled once the thumbnail exists and must not be used
				// afterward.
				bmp.recycle();
				msg.setThumbImage(thumbBmp);
				
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("img");
				req.message = msg;
				req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);

				result = new PluginResult(PluginResult.Status.NO_RESULT);

			} else if ("sendMusic".equals(action)) {

				// Unlike the other actions, music takes one JSON object. Only dataUrl is required;
				// each optional key below that is missing or of the wrong type leaves its default.
				JSONObject config = data.getJSONObject(0);

				String musicDataUrl = config.getString("dataUrl");

				boolean isLowBand = false;
				try{
					isLowBand = config.getBoolean("isLowBand");
				}catch(Exception e){
				}

				boolean isTimelineCb = false;
				try{
					isTimelineCb = config.getBoolean("isTimelineCb");
				}catch(Exception e){
				}

				String musicUrl = null;
				try{
					musicUrl = config.getString("url");
				}catch(Exception e){
				}
				String imgUrl = null;
				try{
					imgUrl = config.getString("imgUrl");
				}catch(Exception e){
				}

				String title = null;
				try{
					title = config.getString("title");
				}catch(Exception e){
				}

				String description = null;
				try{
					description = config.getString("description");
				}catch(Exception e){
				}

				// 初始化一个WXMusicObject，填写url
				WXMusicObject music = new WXMusicObject();
				// The low-band flag chooses which pair of fields receives the URLs; the other pair
				// stays unset.
				if (isLowBand) {
					if(musicUrl!=null)
						music.musicLowBandUrl = musicUrl;
					music.musicLowBandDataUrl = musicDataUrl;
				} else {
					if(musicUrl!=null)
						music.musicUrl = musicUrl;
					music.musicDataUrl = musicDataUrl;
				}

				// 用WXMusicObject对象初始化一个WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage();
				msg.mediaObject = music;
				if (description != null)
					msg.description = description;
				if (title != null)
					msg.title = title;
				
				// An image URL that is blank or the literal text "null" after trimming skips the
				// thumbnail entirely.
				if (imgUrl != null && !imgUrl.trim().equals("")&&!imgUrl.trim().equals("null")) {

					Bitmap bmp = null;
					// Schemes are matched on the untrimmed string, so leading spaces make none of
					// the branches match.
					if (imgUrl.startsWith("file://")) {
						bmp = BitmapFactory.decodeFile(imgUrl.replace("file://", ""));
					} else if (imgUrl.startsWith("content://")) {
						Uri uri = Uri.parse(imgUrl);
						String[] proj = { MediaStore.Images.Media.DATA };
						@SuppressWarnings("deprecation")
						Cursor actualimagecursor = activity.managedQuery(uri,
								proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_url = actualimagecursor
								.getString(actual_image_column_index);
						bmp = BitmapFactory.decodeFile(img_url);
					} else if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
						InputStream in = new URL(imgUrl).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					}

					// 设置缩略图
					// Left out when no image could be read, as from another scheme.
					if (bmp != null) {
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200,
								true);
						bmp.recycle();

						msg.setThumbImage(thumbBmp);
					}
				}
				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("music");
				req.message = msg;
				req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;

				// 调用api接口发送数据到微信
				api.sendReq(req);

				result = new PluginResult(PluginResult.Status.NO_RESULT);

			} else if ("sendVideo".equals(action)) {

				
				// 初始化一个WXVideoObject，填写url
				String videoUrl = data.getString(0);
				// Expects data as [videoUrl, title, description, optional lowBand, optional
				// timeline, optional imgUrl]. An optional value can only be given when every
				// earlier position is filled.
				String title = data.getString(1);
				String description = data.getString(2);

				boolean isLowBand = false;
				if (data.length() > 3) {
					isLowBand = data.getBoolean(3);
				}
				boolean isTimelineCb = false;
				if (data.length() > 4) {
					isTimelineCb = data.getBoolean(4);
				}
				String imgUrl = null;
				if (data.length() > 5) {
					imgUrl = data.getString(5);
				}
				WXVideoObject video = new WXVideoObject();
				// Only one of the two URL fields is filled, chosen by the low-band flag.
				if (isLowBand) {
					video.videoLowBandUrl = videoUrl;
				} else {
					video.videoUrl = videoUrl;
				}

				// 用WXVideoObject的实例初始化WXMediaMessage对象
				WXMediaMessage msg = new WXMediaMessage(video);
				msg.title = title;
				msg.description = description;

				if (imgUrl != null && !imgUrl.trim().equals("") && !imgUrl.trim().equals("null")) {

					Bitmap bmp = null;
					if (imgUrl.startsWith("file://")) {
						bmp = BitmapFactory.decodeFile(imgUrl.replace("file://", ""));
					} else if (imgUrl.startsWith("content://")) {
						Uri uri = Uri.parse(imgUrl);
						String[] proj = { MediaStore.Images.Media.DATA };
						@SuppressWarnings("deprecation")
						Cursor actualimagecursor = activity.managedQuery(uri,
								proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_url = actualimagecursor
								.getString(actual_image_column_index);
						bmp = BitmapFactory.decodeFile(img_url);
					} else if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
						InputStream in = new URL(imgUrl).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					}
					// 设置缩略图
					// Left out when no image could be read, as from another scheme.
					if (bmp != null) {
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200,
								true);
						bmp.recycle();

						msg.setThumbImage(thumbBmp);
					}
				}
				// 构造一个Req
				SendMessageToWX.Req req = new SendMessageToWX.Req();
				req.transaction = buildTransaction("webpage");
				req.message = msg;
				req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
						: SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);

				result = new PluginResult(PluginResult.Status.NO_RESULT);

			} else if ("sendWebPage".equals(action)) {

				// Expects data as [url, title, description, optional timeline, optional imgUrl].
				String webPage = data.getString(0);
				String title = data.getString(1);
				String description = data.getString(2);

				boolean isTimelineCb = false;
				if (data.length() > 3) {
					isTimelineCb = data.getBoolean(3);
				}
				String imgUrl = null;
				if (data.length() > 4) {
					imgUrl = data.getString(4);
				}

				// 初始化一个WXWebpageObject对象，填写url
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = webPage;

				// 用 WXWebpageObject 对象初始化一个 WXMediaMessage 对象
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = title;
				msg.description = description;

				// Both branches build and send the same request; they differ only in whether a
				// thumbnail was attempted first.
				if (imgUrl != null && !imgUrl.trim().equals("") && !imgUrl.trim().equals("null")) {

					Bitmap bmp = null;
					if (imgUrl.startsWith("file://")) {
						bmp = BitmapFactory.decodeFile(imgUrl.replace("file://", ""));
					} else if (imgUrl.startsWith("content://")) {
						Uri uri = Uri.parse(imgUrl);
						String[] proj = { MediaStore.Images.Media.DATA };
						Cursor actualimagecursor = activity.managedQuery(uri,
								proj, null, null, null);
						int actual_image_column_index = actualimagecursor
								.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
						actualimagecursor.moveToFirst();
						String img_url = actualimagecursor
								.getString(actual_image_column_index);
						bmp = BitmapFactory.decodeFile(img_url);
					} else if (imgUrl.startsWith("http://") || imgUrl.startsWith("https://")) {
						InputStream in = new URL(imgUrl).openStream();
						bmp = BitmapFactory.decodeStream(in);
						in.close();
					}

					// 设置缩略图
					// Left out when no image could be read, as from another scheme.
					if (bmp != null) {
						Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 200, 200,
								true);
						bmp.recycle();

						msg.setThumbImage(thumbBmp);
					}
					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				} else {
					// 构造一个Req
					SendMessageToWX.Req req = new SendMessageToWX.Req();
					req.transaction = buildTransaction("webpage");
					req.message = msg;
					req.scene = isTimelineCb ? SendMessageToWX.Req.WXSceneTimeline
							: SendMessageToWX.Req.WXSceneSession;
					api.sendReq(req);
				}

				result = new PluginResult(PluginResult.Status.NO_RESULT);

			}

		} catch (Exception e) {
			// Logged with the full stack trace, then returned as ERROR with the message. A bad
			// base64 string in sendPic surfaces here too, as the IllegalArgumentException from
			// Base64.decode.
			Log.e(WeixinSharingPlugin.class.getCanonicalName(),
					e.getLocalizedMessage(), e);
			result = new PluginResult(PluginResult.Status.ERROR,e.getLocalizedMessage());
		}

		// Stays null when the action matches none of the branches.
		return result;
	}


	@Override
	public void onDestroy() {
		// Clearing the statics means a WeChat reply arriving after destruction finds both APP_ID
		// and the activity null.
		APP_ID=null;
		activity = null;
		super.onDestroy();
	}
}
