package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a video, by its URL. */
public class WXVideoObject implements WXMediaMessage.IMediaObject {
	public String videoUrl;
	public String videoLowBandUrl;

	public void serialize(Bundle bundle) {
		bundle.putString("videoUrl", videoUrl);
		bundle.putString("videoLowBandUrl", videoLowBandUrl);
	}
}
