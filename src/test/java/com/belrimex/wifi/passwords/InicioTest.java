/*
 * Runs both branches of the launch screen under Robolectric. With root, the buttons start Restore
 * for a result and Suporte with Root_Access true. With the roottools.su property set to false, the
 * screen starts WithoutRoot and finishes.
 */
package com.belrimex.wifi.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	@After
	public void rootAgain() {
		// The property is process-wide; clearing it returns later tests to the default rooted case
		// that the first test relies on.
		System.clearProperty("roottools.su");
	}

	@Test
	public void withRootButtonsOpenRestoreAndSuporte() {
		Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();
		ShadowActivity sombra = shadowOf(inicio);

		inicio.findViewById(R.id.btnRestore).performClick();
		ShadowActivity.IntentForResult restore = sombra.getNextStartedActivityForResult();
		assertEquals(Restore.class.getName(), restore.intent.getComponent().getClassName());

		inicio.findViewById(R.id.btnSuporte).performClick();
		Intent suporte = sombra.getNextStartedActivity();
		assertEquals(Suporte.class.getName(), suporte.getComponent().getClassName());
		assertTrue(suporte.getBooleanExtra("Root_Access", false));
		assertEquals(View.VISIBLE, inicio.findViewById(R.id.btnSuporte).getVisibility());
	}

	@Test
	public void withoutRootOpensWithoutRootAndCloses() {
		// Set before buildActivity, because the root check runs in onCreate.
		System.setProperty("roottools.su", "false");
		Inicio inicio = Robolectric.buildActivity(Inicio.class).setup().get();

		Intent proximo = shadowOf(inicio).getNextStartedActivity();
		assertEquals(WithoutRoot.class.getName(), proximo.getComponent().getClassName());
		assertTrue(inicio.isFinishing());
	}
}
