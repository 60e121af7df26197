/*
 * Runs the app's start as a single Robolectric case with the SD card mounted and the default root
 * setting. Only one hop is followed: the launch activity, then the first activity it starts during
 * setup, if any. The printout lists the final screen's class name and then every visible non-empty
 * text, depth first.
 */
package com.belrimex.wifi.passwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/* The app's start (README): launches the package's launch activity on a phone with an SD card,
 * follows the screen that it opens, if any, and prints the texts of the screen it ends on. */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context app = RuntimeEnvironment.getApplication();
		// The launch intent comes from the manifest, so the case follows whatever activity is
		// declared as the launcher.
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity ecra = abrir(intent);
		Intent seguinte = shadowOf(ecra).getNextStartedActivity();
		if (seguinte != null)
			ecra = abrir(seguinte);

		System.out.println("== " + ecra.getClass().getSimpleName() + " ==");
		imprimir(ecra.getWindow().getDecorView());
	}

	private static Activity abrir(Intent intent) throws ClassNotFoundException {
		// The class is loaded by name from the intent's component, so any Activity subclass can be
		// built this way.
		Class<? extends Activity> classe = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(classe, intent).setup().get();
	}

	private static void imprimir(View v) {
		// isShown is false when this view or any ancestor is not visible, so hidden subtrees are
		// skipped whole.
		if (!v.isShown())
			return;
		// Buttons are TextViews, so their labels print too; empty texts are left out.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				imprimir(((ViewGroup) v).getChildAt(i));
	}
}
