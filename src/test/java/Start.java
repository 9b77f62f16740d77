/*
 * Drives one activity chosen on the command line under Robolectric. The intent is built from
 * system properties and the activity goes through setup. Queued main-looper work then runs before
 * anything is read. The printout covers the web view's last URL, the views stacked over it,
 * whether the shared resource map was filled, the latest toast and dialog, and whether the
 * activity is finishing. Finally the window is rendered into a bitmap with native graphics and
 * saved.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;

import com.zendetro.jszx.GlobalApplication;

import java.io.FileOutputStream;
import java.util.HashMap;

import org.apache.cordova.DroidGap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start, outside the test run: Robolectric stands in for the device, with a SIM of
 * operator 46003 and a network. Starts the activity that -Dactivity names, with the intent
 * extras of -Dextras=key=value,..., lets its main looper run, prints what it shows and writes
 * a PNG of its window to target/. mvn test -Dtest=Start -Dactivity=org.apache.cordova.StandAlone
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Set before the activity is created, so the operator is already in place during creation.
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setSimOperator("46003");
		// The name must be an Activity subclass, or asSubclass below throws ClassCastException.
		Intent intent = new Intent().setClassName(context, System.getProperty("activity"));
		// Each pair splits at its first '=', so "a=b=c" gives key a and value "b=c"; a pair with
		// no key or no '=' is skipped, including the single empty string that the default splits
		// into. All extras are Strings.
		for (String extra : System.getProperty("extras", "").split(",")) {
			int equals = extra.indexOf('=');
			if (equals > 0) {
				intent.putExtra(extra.substring(0, equals), extra.substring(equals + 1));
			}
		}
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
				.asSubclass(Activity.class);
		// setup runs create, start, post-create, resume and visible in order.
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		// Runs the posted tasks that are due now; tasks delayed into the future stay queued.
		shadowOf(Looper.getMainLooper()).idle();

		System.out.println("activity: " + type.getName());
		if (activity instanceof DroidGap) {
			DroidGap gap = (DroidGap) activity;
			System.out.println("WebView loaded: " + shadowOf(gap.appView).getLastLoadedUrl());
			System.out.println("views over the page: "
					+ (((ViewGroup) gap.appView.getParent()).getChildCount() - 1));
		}
		HashMap<String, Integer> map = ((GlobalApplication) context).resourceMap;
		// null means no launcher has filled the map.
		System.out.println("resourceMap: " + (map == null ? null : map.size() + " keys"));
		System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		Dialog dialog = ShadowDialog.getLatestDialog();
		// A dialog is reported only while it is still showing.
		System.out.println("dialog: " + (dialog != null && dialog.isShowing()
				? shadowOf(dialog).getTitle() : null));
		System.out.println("finishing: " + activity.isFinishing());

		View window = activity.getWindow().getDecorView();
		// The window size comes from Robolectric's display; a zero-size window would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
				Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// The path is relative to the working directory, which under mvn test is the module root.
		String png = "target/" + type.getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("window: " + png);
	}
}
