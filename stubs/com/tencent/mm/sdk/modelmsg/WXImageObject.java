package com.tencent.mm.sdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a picture, as PNG bytes or as a file path. */
public class WXImageObject implements WXMediaMessage.IMediaObject {
	public byte[] imageData;
	public String imagePath;

	public WXImageObject() {
	}

	public WXImageObject(Bitmap bitmap) {
		imageData = WXMediaMessage.compress(bitmap);
	}

	public void serialize(Bundle bundle) {
		bundle.putByteArray("imageData", imageData);
		bundle.putString("imagePath", imagePath);
	}
}
