package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a text. */
public class WXTextObject implements WXMediaMessage.IMediaObject {
	public String text;

	public void serialize(Bundle bundle) {
		bundle.putString("text", text);
	}
}
