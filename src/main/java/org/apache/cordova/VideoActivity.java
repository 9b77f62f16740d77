/*
 * Plays a video from the "url" intent extra in a full-screen VideoView, showing a loading dialog
 * until the player is prepared or reports an error. On an error it shows a toast and closes the
 * activity. The lifecycle methods pause, resume and stop playback along with the activity. Without
 * a url, no dialog is created and no listeners are registered, so onPrepared and onError are not
 * reached.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;
import android.widget.VideoView;

public class VideoActivity extends Activity implements
		MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private VideoView vv;
	private String url;
	private Dialog dlg;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LinearLayout root = new LinearLayout(this);
		root.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));

		vv = new VideoView(this);
		vv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT));
		root.addView(vv);

		// Must come before setContentView; requesting a window feature after content is set
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(root);
		
		url = getIntent().getStringExtra("url");

		if (url != null) {
			//弹出窗口
			dlg = new Dialog(this);
			dlg.setTitle("正在加载，请稍后。");
			dlg.show();
			
			vv.setVideoURI(Uri.parse(url));

			vv.requestFocus();
			vv.start();
			// Playback preparation is asynchronous, so these listeners still receive its outcome
			// although they are set after start.
			vv.setOnPreparedListener(this);
			vv.setOnErrorListener(this);

		}
		
	}

	@Override
	public void onResume() {
		super.onResume();
		vv.resume();
	}

	@Override
	public void onPause() {
		super.onPause();
		vv.pause();
	}

	@Override
	public void onDestroy() {
		if (dlg != null) {
			dlg.dismiss();
		}
		// Releases the media player so it does not outlive the activity.
		vv.stopPlayback();
		super.onDestroy();
	}

	@Override
	public void onPrepared (MediaPlayer mediaplayer){
		dlg.dismiss();
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		this.dlg.dismiss();
		// Ends the activity after showing the message, so the user returns to the previous screen.
		Toast.makeText(this, "抱歉，加载失败！", 2000).show();
		finish();
		return false;
	}

}
