/*
 * Drives the no-root screen. Its questions appear one after another, and Restart starts Inicio
 * again with CLEAR_TOP and finishes. How to root searches the web for a query naming the phone's
 * maker and model. When no activity handles a web search, it falls back to a chooser for a browser
 * view.
 */
package com.belrimex.wifi.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class WithoutRootTest {

	private WithoutRoot abrir() {
		return Robolectric.buildActivity(WithoutRoot.class).setup().get();
	}

	@Test
	public void questionsFollowOneAnother() {
		WithoutRoot ecra = abrir();
		// The ll_question fields are read directly, so they must stay reachable from the test
		// package.
		assertEquals(View.VISIBLE, ecra.ll_question_1.getVisibility());
		assertEquals(View.GONE, ecra.ll_question_2.getVisibility());

		ecra.findViewById(R.id.btn_show_tv1).performClick();
		assertEquals(View.GONE, ecra.ll_question_1.getVisibility());
		assertEquals(View.VISIBLE, ecra.ll_question_2.getVisibility());
		assertEquals(View.GONE, ecra.ll_question_3.getVisibility());

		ecra.findViewById(R.id.btn_show_tv2).performClick();
		assertEquals(View.GONE, ecra.ll_question_2.getVisibility());
		assertEquals(View.VISIBLE, ecra.ll_question_3.getVisibility());
	}

	@Test
	public void restartRelaunchesTheLaunchActivity() {
		WithoutRoot ecra = abrir();
		ecra.btnRestart2.performClick();

		Intent i = shadowOf(ecra).getNextStartedActivity();
		assertEquals(Inicio.class.getName(), i.getComponent().getClassName());
		// CLEAR_TOP brings the Inicio already in the stack to the top, and Inicio then checks root
		// again.
		assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertTrue(ecra.isFinishing());
	}

	private static String marcaModelo() {
		String b = Build.MANUFACTURER;
		// Capitalizes only the first letter of the maker, so xyz becomes Xyz; the maker string
		// must not be empty.
		return b.substring(0, 1).toUpperCase() + b.substring(1).toLowerCase() + " " + Build.MODEL;
	}

	@Test
	public void howToRootSearchesTheWeb() {
		WithoutRoot ecra = abrir();
		ecra.findViewById(R.id.btnHowToRoot).performClick();

		Intent i = shadowOf(ecra).getNextStartedActivity();
		assertEquals(Intent.ACTION_WEB_SEARCH, i.getAction());
		assertEquals("how to root android " + marcaModelo(), i.getStringExtra(SearchManager.QUERY));
		// The screen closes once the search is started.
		assertTrue(ecra.isFinishing());
	}

	@Test
	public void withoutWebSearchOffersABrowserChooser() {
		// With checkActivities on, starting an intent that no activity resolves fails, so the web
		// search is refused.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName chooser = new ComponentName("android", "Chooser");
		pm.addActivityIfNotPresent(chooser);
		IntentFilter filtro = new IntentFilter(Intent.ACTION_CHOOSER);
		filtro.addCategory(Intent.CATEGORY_DEFAULT);
		// Only a chooser is registered, with the default category needed for implicit intents, so
		// the fallback can start.
		pm.addIntentFilterForActivity(chooser, filtro);
		WithoutRoot ecra = abrir();
		ecra.findViewById(R.id.btnHowToRoot).performClick();

		Intent escolha = shadowOf(ecra).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		Intent browser = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// The q parameter carries a site-restricted root search naming the maker and model.
		assertEquals("site:'http://forum.xda-developers.com' root " + marcaModelo(), browser.getData().getQueryParameter("q"));
	}
}
