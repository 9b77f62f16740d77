/*
 * Exposes the shared sharing-plugin entry activity under this package unchanged.
 */
package com.zendetro.platform.client.hxshxz_mobile.wxapi;

public class WXEntryActivity extends com.zendetro.mobile.plugins.sharing.WXEntryActivity {
}
