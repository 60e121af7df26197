/*
 * Drives Suporte as Inicio opens it, with Root_Access true. A valid name and message produce an
 * ACTION_SEND email inside a chooser and close the screen. Each faulty input is reported by a
 * toast, and nothing is sent. The name field flags faults while typing and on Next, and Up closes
 * both Suporte and Restore.
 */
package com.belrimex.wifi.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SuporteTest {

	private Suporte abrir() {
		Intent intent = new Intent().putExtra("Root_Access", true);
		return Robolectric.buildActivity(Suporte.class, intent).setup().get();
	}

	/* Types the name and the message and presses Send. */
	private static void enviar(Suporte suporte, String nome, String mensagem) {
		((EditText) suporte.findViewById(R.id.EditTextName)).setText(nome);
		((EditText) suporte.findViewById(R.id.EditTextFeedbackBody)).setText(mensagem);
		// Send checks both fields before it builds any intent.
		suporte.findViewById(R.id.ButtonSendFeedback).performClick();
	}

	@Test
	public void validFeedbackOpensAnEmailChooser() {
		Suporte suporte = abrir();
		((CheckBox) suporte.findViewById(R.id.CheckBoxResponse)).setChecked(true);
		enviar(suporte, "Maria Silva", "The restore worked well.");

		Intent escolha = shadowOf(suporte).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, escolha.getAction());
		Intent email = escolha.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertEquals("Wi-Fi Passwords: Question", email.getStringExtra(Intent.EXTRA_SUBJECT));
		String corpo = email.getStringExtra(Intent.EXTRA_TEXT);
		// The body opens with type, message, name and the reply line; device details follow.
		assertTrue(corpo, corpo.startsWith("Type: Question\n\nThe restore worked well.\n\nMaria Silva\nA reply is wanted.\n"));
		assertTrue(corpo, corpo.contains("\nWi-Fi Passwords | v1.0\n"));
		assertTrue(corpo, corpo.contains("\nModel: " + Build.MODEL + "\n"));
		// 35 is the SDK level Robolectric runs with here; the expected line changes with that
		// setting.
		assertTrue(corpo, corpo.contains("\nSDK: 35\n"));
		assertTrue(corpo, corpo.contains("\nRoot access: Yes\n"));
		assertTrue(suporte.isFinishing());
	}

	@Test
	public void eachFaultOfTheInputIsNamed() {
		Suporte suporte = abrir();
		// Each row holds a name, a message and the expected toast. The screen stays open after a
		// fault, so one activity takes every row in turn. aaaa and zzzz are one letter repeated;
		// Annna and Nooo way hold the same letter three times in a row.
		String[][] casos = {
				{ "", "Hello there", "Please fill in your name." },
				{ "Ana2", "Hello there", "A name has no digits or symbols." },
				{ "Ana!", "Hello there", "A name has no digits or symbols." },
				{ "A", "Hello there", "The name is too short." },
				{ "aaaa", "Hello there", "Are you kidding me? Write your name." },
				{ "Annna", "Hello there", "Please check your name." },
				{ "Ana", "", "Please write your message." },
				{ "Ana", "x", "The message is too short." },
				{ "Ana", "zzzz", "Are you kidding me? Write a message." },
				{ "Ana", "Nooo way", "Please check your message." },
		};
		for (String[] caso : casos) {
			enviar(suporte, caso[0], caso[1]);
			// The row's name and message label the assertion, so a failure shows which row broke.
			assertEquals(caso[0] + "/" + caso[1], caso[2], ShadowToast.getTextOfLatestToast());
		}
		// No row may reach the email intent.
		assertNull(shadowOf(suporte).getNextStartedActivity());
	}

	@Test
	public void theNameFieldShowsErrorsAsTypedAndOnNext() {
		Suporte suporte = abrir();
		EditText nome = suporte.findViewById(R.id.EditTextName);
		nome.setText("Jo3");
		// The error appears while typing, without pressing Send.
		assertEquals("A name has no digits or symbols.", nome.getError().toString());

		nome.setText("zzz");
		// Next checks the field as the focus leaves it.
		nome.onEditorAction(EditorInfo.IME_ACTION_NEXT);
		assertEquals("Are you kidding me? Write your name.", nome.getError().toString());
	}

	@Test
	public void upGoesBack() {
		Activity[] ecras = { abrir(), Robolectric.buildActivity(Restore.class).setup().get() };
		for (Activity ecra : ecras) {
			// android.R.id.home is the Up item, and both screens must handle it by finishing.
			assertTrue(shadowOf(ecra).clickMenuItem(android.R.id.home));
			assertTrue(ecra.isFinishing());
		}
	}
}
