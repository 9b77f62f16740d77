package com.tencent.mm.sdk.modelbase;

/** Stand-in for the WeChat SDK (a sharing service, not rebuilt here): a request to or from WeChat. */
public class BaseReq {
	public String transaction;
}
