package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a shared message, its media object and its thumbnail. */
public class WXMediaMessage {

	/** A media object puts its fields into the request that goes to WeChat. */
	public interface IMediaObject {
		void serialize(Bundle bundle);
	}

	public String title;
	public String description;
	public byte[] thumbData;
	public IMediaObject mediaObject;

	public WXMediaMessage() {
	}

	public WXMediaMessage(IMediaObject mediaObject) {
		this.mediaObject = mediaObject;
	}

	/** Keeps the thumbnail's PNG bytes, so the bitmap may be recycled afterwards. */
	public void setThumbImage(Bitmap bitmap) {
		thumbData = compress(bitmap);
	}

	static byte[] compress(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
