package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a piece of music, by its page and data URLs. */
public class WXMusicObject implements WXMediaMessage.IMediaObject {
	public String musicUrl;
	public String musicLowBandUrl;
	public String musicDataUrl;
	public String musicLowBandDataUrl;

	public void serialize(Bundle bundle) {
		bundle.putString("musicUrl", musicUrl);
		bundle.putString("musicLowBandUrl", musicLowBandUrl);
		bundle.putString("musicDataUrl", musicDataUrl);
		bundle.putString("musicLowBandDataUrl", musicLowBandDataUrl);
	}
}
