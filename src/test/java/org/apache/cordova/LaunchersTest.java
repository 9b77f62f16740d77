/*
 * Checks the launcher and video screens under Robolectric, with a SIM of operator 46003 set before
 * each method. The launchers are judged by the URL their web view loads, the splash over it, the
 * resource map they leave in the application and their exit paths. System.exit is intercepted with
 * a temporary security manager so the JVM running the tests survives. The video checks follow the
 * loading dialog's life and the toast and finish on error.
 */
package org.apache.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.VideoView;

import com.zendetro.jszx.GlobalApplication;
import com.zendetro.platform.ClientActivity;
import com.zendetro.platform.client.hx_mobile.R;

import java.security.Permission;
import java.time.Duration;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LaunchersTest {
	/**
	 * Robolectric's application, which must be a GlobalApplication for the casts below.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void simCard() {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator("46003");
	}

	/** Runs action, which must end in System.exit; the exit is stopped so the test goes on. */
	private static void expectExit(Runnable action) {
		// checkPermission allows everything, so only exit is blocked; newer JDKs refuse
		// setSecurityManager unless it is enabled at launch.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit");
			}
		});
		try {
			action.run();
			// Reached only if the action returned normally; fail throws an Error, which the catch
			// below does not take.
			fail("no System.exit");
		} catch (RuntimeException e) {
			// The exit's SecurityException may arrive wrapped, for example by Robolectric's
			// lifecycle, so the loop walks the causes and rethrows the original exception if the
			// chain ends without one.
			for (Throwable t = e; !(t instanceof SecurityException); t = t.getCause()) {
				if (t.getCause() == null) {
					throw e;
				}
			}
		} finally {
			// Always removed, so later code can exit normally.
			System.setSecurityManager(null);
		}
	}

	@Test
	public void standAloneShowsSplashOverLocalPageAndFillsMapAsClientActivity() {
		// The client launcher runs first to give a reference copy of the map.
		Robolectric.setupActivity(ClientActivity.class);
		GlobalApplication app = (GlobalApplication) context;
		// A copy, because the next launcher may refill or replace the same object.
		HashMap<String, Integer> clientMap = new HashMap<String, Integer>(app.resourceMap);
		// Cleared so the equality below shows that StandAlone fills the map itself.
		app.resourceMap = null;

		StandAlone activity = Robolectric.setupActivity(StandAlone.class);
		assertEquals("file:///android_asset/www/index.html",
				shadowOf(activity.appView).getLastLoadedUrl());
		ViewGroup root = (ViewGroup) activity.appView.getParent();
		// The web view plus the splash image on top of it.
		assertEquals(2, root.getChildCount());
		assertTrue(root.getChildAt(1) instanceof ImageView);
		// Advancing 20 seconds of queued time lets the splash timer fire and remove the image.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(1, root.getChildCount());
		assertEquals(clientMap, app.resourceMap);
	}

	@Test
	public void clientActivityLoadsPortalAndFillsMap() {
		ClientActivity activity = Robolectric.setupActivity(ClientActivity.class);
		assertEquals("http://hotline.example/portal/sysuser.do?action=toMobileLogin",
				shadowOf(activity.appView).getLastLoadedUrl());
		HashMap<String, Integer> map = ((GlobalApplication) context).resourceMap;
		assertEquals(27, map.size());
		assertEquals(R.layout.code_main, (int) map.get("code_main"));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void clientActivityWithoutNetworkToastsAndExits() {
		// No active network makes the launcher toast and exit during create.
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
		ActivityController<ClientActivity> controller = Robolectric
				.buildActivity(ClientActivity.class);
		// Only create runs, since the exit happens before the later lifecycle steps.
		expectExit(controller::create);
		assertTrue(controller.get().isFinishing());
		assertEquals("请检查您的网络！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void backTwiceWithinTwoSecondsExits() {
		final ClientActivity activity = Robolectric.setupActivity(ClientActivity.class);
		final KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first press is consumed and only shows a toast.
		assertTrue(activity.dispatchKeyEvent(back));
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		// One second later is still inside the two-second window, so the second press exits.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		expectExit(() -> activity.dispatchKeyEvent(back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoPlaysWithLoadingDialogUntilPrepared() {
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1/v.mp4")).create().get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("正在加载，请稍后。", shadowOf(dialog).getTitle());
		assertTrue(dialog.isShowing());
		VideoView video = findVideoView(activity);
		ShadowVideoView shadow = shadowOf(video);
		assertEquals("http://127.0.0.1/v.mp4", shadow.getVideoURIString());
		assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
		// The prepared listener is fired by hand, and it must close the dialog.
		shadow.getOnPreparedListener().onPrepared(null);
		assertFalse(dialog.isShowing());
	}

	@Test
	public void videoErrorToastsAndCloses() {
		VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
				new Intent().putExtra("url", "http://127.0.0.1/v.mp4")).setup().get();
		// An error with what 1 and extra 0 must hide the dialog, toast and finish.
		shadowOf(findVideoView(activity)).getOnErrorListener().onError(null, 1, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("抱歉，加载失败！", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void videoWithoutUrlPlaysNothing() {
		VideoActivity activity = Robolectric.setupActivity(VideoActivity.class);
		// Without a url no dialog is shown and no video URI is set.
		assertNull(ShadowDialog.getLatestDialog());
		assertNull(shadowOf(findVideoView(activity)).getVideoURIString());
	}

	private static VideoView findVideoView(VideoActivity activity) {
		// Depends on the layout: the VideoView must be the first child of the content frame's
		// first child, or the cast fails.
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		return (VideoView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	}
}
