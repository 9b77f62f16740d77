package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a web page, by its URL. */
public class WXWebpageObject implements WXMediaMessage.IMediaObject {
	public String webpageUrl;

	public void serialize(Bundle bundle) {
		bundle.putString("webpageUrl", webpageUrl);
	}
}
