/*
 * Polls a condition every 50 ms and drains the main looper before each check, so results that
 * worker threads post are delivered. After 600 tries, about 30 s, the wait fails the test.
 */
package com.belrimex.wifi.passwords;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

/* Waits for the screens' background threads, running what they post to the main thread. */
final class Espera {

	static void ate(BooleanSupplier condicao) {
		for (int i = 0; ; i++) {
			// Idling first lets a condition already met by queued posts pass on the first try.
			shadowOf(Looper.getMainLooper()).idle();
			if (condicao.getAsBoolean())
				return;
			assertTrue("waited 30 s in vain", i < 600);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/* The dialog that a background job ends on: the latest one shown, once it is no progress dialog. */
	static AlertDialog dialogo() {
		ate(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String mensagem(AlertDialog dialogo) {
		return shadowOf(dialogo).getMessage().toString();
	}
}
