package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;

/**
 * Stand-in for the WeChat SDK (a sharing service, not rebuilt here). A request goes to WeChat
 * as an intent for its package with action SEND_REQ, the request's fields as extras; WeChat
 * answers by starting the app's .wxapi.WXEntryActivity with errCode and transaction, or with a
 * transaction alone for a request of its own. A non-empty app id stands for WeChat installed.
 */
public class WXAPIFactory {
	public static final String WECHAT = "com.tencent.mm";
	public static final String SEND_REQ = WECHAT + ".SEND_REQ";

	public static IWXAPI createWXAPI(Context context, String appId) {
		return createWXAPI(context, appId, false);
	}

	/**
	 * checkSignature is ignored here; in the WeChat SDK, true makes the API check the installed
	 * WeChat's signature.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {
			private boolean registered;

			public boolean registerApp(String appId) {
				registered = appId != null && appId.length() > 0;
				return registered;
			}

			// Unlike the SDK, which first runs req.checkArgs(), no fields are checked here, so a
			// null message throws.
			public boolean sendReq(BaseReq req) {
				if (!registered) {
					return false;
				}
				Bundle extras = new Bundle();
				extras.putString("transaction", req.transaction);
				if (req instanceof SendMessageToWX.Req) {
					SendMessageToWX.Req send = (SendMessageToWX.Req) req;
					extras.putInt("scene", send.scene);
					extras.putString("title", send.message.title);
					extras.putString("description", send.message.description);
					extras.putByteArray("thumbData", send.message.thumbData);
					send.message.mediaObject.serialize(extras);
				}
				try {
					context.startActivity(new Intent(SEND_REQ).setPackage(WECHAT).putExtras(extras)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent.hasExtra("errCode")) {
					BaseResp resp = new BaseResp();
					resp.errCode = intent.getIntExtra("errCode", BaseResp.ErrCode.ERR_COMM);
					resp.transaction = intent.getStringExtra("transaction");
					handler.onResp(resp);
					return true;
				}
				if (intent.hasExtra("transaction")) {
					BaseReq req = new BaseReq();
					req.transaction = intent.getStringExtra("transaction");
					handler.onReq(req);
					return true;
				}
				return false;
			}
		};
	}
}
