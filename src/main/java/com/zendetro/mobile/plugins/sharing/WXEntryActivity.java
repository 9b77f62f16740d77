/*
 * Receives the WeChat client's reply to a share, turns its error code into a JavaScript call on
 * the Cordova page held by WeixinSharingPlugin, and then closes itself. It builds its own IWXAPI
 * from the static APP_ID that the plugin's register action stored. The activity kept by the plugin
 * must be a DroidGap for the cast in each case to succeed.
 */
package com.zendetro.mobile.plugins.sharing;

import android.app.Activity;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.LOG;

/**
 * 
* @ClassName: WXEntryActivity 
* @Description: 分享结果处理类
*  该类用来接收微信返回的结果数据，并处理
*/
public class WXEntryActivity extends Activity implements
		IWXAPIEventHandler {

	private IWXAPI api;
	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		api = WXAPIFactory.createWXAPI(this,WeixinSharingPlugin.APP_ID);
		
		// handleIntent dispatches the incoming intent to onReq or onResp below, and each of them
		// finishes the activity.
		api.handleIntent(getIntent(), this);
	}

	/** 微信发送的请求传回的数据 */
	@Override
	public void onReq(BaseReq req) {
		LOG.e("wxreq", req.toString());
		finish();
	}

	/** 调用微信客户端后的返回结果 */
	@Override
	public void onResp(BaseResp resp) {
		DroidGap act=null;
		// The script takes the form win(code,'text'); for example, a user cancel yields the code
		// followed by ,'用户取消'). Codes outside the five cases send nothing.
		StringBuffer script=new StringBuffer("plugins.sharing.WeixinSharing.callback.win(");
		script.append(resp.errCode).append(",'");
		LOG.e("wx", resp.errCode+"");
		switch(resp.errCode){
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			script.append("授权失败');");
			act=(DroidGap) WeixinSharingPlugin.getActivity();
			act.sendJavascript(script.toString());
			break;
		case BaseResp.ErrCode.ERR_SENT_FAILED:
			script.append("发送失败');");
			act=(DroidGap) WeixinSharingPlugin.getActivity();
			act.sendJavascript(script.toString());
			break;
			
		case BaseResp.ErrCode.ERR_COMM:
			script.append("分享失败');");
			act=(DroidGap) WeixinSharingPlugin.getActivity();
			act.sendJavascript(script.toString());
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			script.append("用户取消');");
			act=(DroidGap) WeixinSharingPlugin.getActivity();
			act.sendJavascript(script.toString());
			break;
		case BaseResp.ErrCode.ERR_OK:
			script.append("分享成功');");
			act=(DroidGap) WeixinSharingPlugin.getActivity();
			act.sendJavascript(script.toString());
			break;
		}
		// Runs for every code, so the activity closes even when no callback was sent.
		finish();
	}

}
