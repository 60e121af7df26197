/*
 * Drives the Restore screen under Robolectric. Backups are written into the SD card's
 * wifi-passwords/backups folder, with binary twins in its bin subfolder, and a temporary folder
 * whose path is set as roottools.device serves as the phone's filesystem. Each case opens the
 * screen and waits until the list loads or the empty notice shows. It then taps the first backup,
 * picks a mode on the question dialog and reads the dialog the background work ends on. Neutral
 * adds networks through the WifiManager; positive copies the binary and text files as root.
 */
package com.belrimex.wifi.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWifiManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class RestoreTest {

	/**
	 * The name follows the WifiPass_yyyy.MM.dd_HH.mm.ss.bak pattern that the list turns into a
	 * date on the row.
	 */
	static final String BACKUP = "WifiPass_2024.05.17_21.30.00.bak";

	@Rule
	public TemporaryFolder device = new TemporaryFolder();

	private File backups;
	private WifiManager wifi;

	@Before
	public void sdCard() {
		// Mounted by default; restoreStopsWithTheErrorThatPreventsIt unmounts it to reach the SD
		// card error.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		backups = new File(Environment.getExternalStorageDirectory(), "wifi-passwords/backups");
		wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
	}

	@After
	public void properties() {
		// Both properties are process-wide. Clearing them makes the next case start rooted and
		// without a phone folder.
		System.clearProperty("roottools.su");
		System.clearProperty("roottools.device");
	}

	/**
	 * pasta is relative to backups: an empty string for the text backups, bin for binary twins of
	 * the same name.
	 */
	private File backup(String pasta, String nome, String texto) throws Exception {
		File f = new File(new File(backups, pasta), nome);
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), texto.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/* The phone's folders that the binary restore copies into, named by roottools.device. */
	private File telefone() {
		// Only the three folders the root restore writes into;
		// restoreStopsWithTheErrorThatPreventsIt makes just system/bin to bring out the text file
		// error.
		for (String pasta : new String[] { "system/bin", "data/misc/wifi", "data/wifi" })
			new File(device.getRoot(), pasta).mkdirs();
		System.setProperty("roottools.device", device.getRoot().getPath());
		return device.getRoot();
	}

	private Restore abrir() {
		Restore restore = Robolectric.buildActivity(Restore.class).setup().get();
		// The list fills on a background thread, so the wait ends on either a non-empty adapter or
		// the visible empty notice.
		Espera.ate(() -> restore.adapter.getCount() > 0
				|| restore.findViewById(R.id.directory_empty).getVisibility() == View.VISIBLE);
		return restore;
	}

	/* Taps the first backup and chooses a restore mode; returns the dialog that the restore ends on. */
	private AlertDialog restaurar(Restore restore, int modo) {
		ListView lista = restore.myListView;
		// A null view at position 0 taps the first row without a real touch.
		lista.performItemClick(null, 0, 0);
		AlertDialog pergunta = Espera.dialogo();
		assertNotNull(((ImageView) pergunta.findViewById(android.R.id.icon)).getDrawable());
		// modo is an AlertDialog button: BUTTON_NEUTRAL for the network-by-network restore,
		// BUTTON_POSITIVE for the root file copy.
		pergunta.getButton(modo).performClick();
		return Espera.dialogo();
	}

	@Test
	public void listsBackupsNewestFirstWithTheirDates() throws Exception {
		backup("", "WifiPass_2023.01.02_03.04.05.bak", "");
		backup("", BACKUP, "");
		backup("", "notas.txt", "");
		backup("bin", BACKUP, "");
		Restore restore = abrir();

		// Three rows: the bin twin is not listed. The newer timestamp sorts first, so the older
		// backup is item 1, and notas.txt, which has no timestamp, comes last at 2.
		assertEquals(3, restore.adapter.getCount());
		assertEquals("WifiPass_2023.01.02_03.04.05.bak", restore.adapter.getItem(1));
		View linha = restore.adapter.getView(0, null, restore.myListView);
		TextView data = linha.findViewById(R.id.file_date);
		assertEquals("17/05/2024 21:30", data.getText().toString());
		// The date row must use a typeface other than the default.
		assertNotEquals(Typeface.DEFAULT, data.getTypeface());

		View outra = restore.adapter.getView(2, null, restore.myListView);
		// A name that does not follow the pattern is shown as it is in the date field, and the
		// name field is hidden.
		assertEquals("notas.txt", ((TextView) outra.findViewById(R.id.file_date)).getText().toString());
		assertEquals(View.GONE, outra.findViewById(R.id.file_name).getVisibility());
	}

	@Test
	public void withoutBackupsTheEmptyNoticeShows() throws Exception {
		Restore restore = abrir();
		assertEquals(View.GONE, restore.myListView.getVisibility());
		assertEquals(View.VISIBLE, restore.findViewById(R.id.directory_empty).getVisibility());

		// A backups folder that can't be listed (here a file) shows the same notice.
		backups.getParentFile().mkdirs();
		// An empty file at the folder's path makes the listing fail, not return an empty folder.
		Files.write(backups.toPath(), new byte[0]);
		restore = abrir();
		assertEquals(View.VISIBLE, restore.findViewById(R.id.directory_empty).getVisibility());
	}

	@Test
	public void deletingABackupRemovesItsBinaryTwin() throws Exception {
		File texto = backup("", BACKUP, "");
		File binario = backup("bin", BACKUP, "");
		Restore restore = abrir();

		// A long press on the row, as a finger gives it: only the delete question may follow.
		long t = SystemClock.uptimeMillis();
		// 5 px below the first row's top puts the touch inside that row.
		float y = restore.myListView.getChildAt(0).getTop() + 5;
		restore.myListView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
		// Advancing the clock past the tap and long-press timeouts, plus a 100 ms margin, fires
		// the long press before ACTION_UP. An earlier UP would count as a plain tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout() + 100));
		restore.myListView.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, y, 0));
		AlertDialog pergunta = Espera.dialogo();
		assertEquals("Delete this backup?", Espera.mensagem(pergunta));
		pergunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deletion finishes off the main thread; the empty notice shows once the only backup is
		// gone.
		Espera.ate(() -> restore.findViewById(R.id.directory_empty).getVisibility() == View.VISIBLE);

		assertFalse(texto.exists());
		assertFalse(binario.exists());
	}

	@Test
	public void restoresEveryNetworkOfTheBackup() throws Exception {
		backup("", BACKUP, ParseFileTest.BACKUP);
		WifiConfiguration velha = new WifiConfiguration();
		velha.SSID = "\"Velha\"";
		// This network must be gone after the restore, since exactly five remain below.
		wifi.addNetwork(velha);
		// Wi-Fi starts off, so the neutral restore has to turn it on.
		wifi.setWifiEnabled(false);
		Restore restore = abrir();

		AlertDialog fim = restaurar(restore, AlertDialog.BUTTON_NEUTRAL);
		// Each line gives added/found for one type with a mark: Escritorio and Hex make WPA 2/2.
		assertEquals("Restore complete.\n\nOpen:\t1/1 \u2714\nWEP:  \t1/1 \u2714\nWPA:  \t2/2 \u2714\nEAP:   \t1/1 \u2714",
				Espera.mensagem(fim));
		assertTrue(wifi.isWifiEnabled());

		Map<String, WifiConfiguration> redes = new HashMap<String, WifiConfiguration>();
		for (WifiConfiguration c : wifi.getConfiguredNetworks())
			redes.put(c.SSID, c);
		assertEquals(5, redes.size());
		// Quoting follows NetworkManager: text keys come back in quotes, the 64-hex PSK comes back
		// bare.
		assertTrue(redes.get("\"Cafe\"").allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
		assertEquals("\"abcde\"", redes.get("\"Casa\"").wepKeys[0]);
		assertEquals("\"se=gre}do 1\"", redes.get("\"Escritorio\"").preSharedKey);
		assertEquals(ParseFileTest.HEX_PSK, redes.get("\"Hex\"").preSharedKey);
		WifiConfiguration eap = redes.get("\"Universidade\"");
		assertTrue(eap.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_EAP));
		assertEquals("aluno", eap.enterpriseConfig.getIdentity());

		// OK on the summary finishes the screen with RESULT_OK, the result that Inicio's
		// startActivityForResult receives.
		fim.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Espera.ate(restore::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(restore).getResultCode());
	}

	@Test
	public void aNetworkThatIsNotAddedIsMarkedFailed() throws Exception {
		// The block has no key_mgmt but does have a psk, so it counts as WPA. setAddNetworkFailure
		// makes addNetwork fail, and the line shows 0/1 with a cross.
		backup("", BACKUP, "network={\n\tssid=\"Casa\"\n\tpsk=\"segredo12\"\n}\n");
		shadowOf(wifi).setAddNetworkFailure();
		Restore restore = abrir();

		assertEquals("Restore complete.\nWPA:  \t0/1 \u2718",
				Espera.mensagem(restaurar(restore, AlertDialog.BUTTON_NEUTRAL)));
	}

	@Test
	public void restoresTheBinaryAndTextFilesAsRoot() throws Exception {
		File texto = backup("", BACKUP, ParseFileTest.BACKUP);
		backup("bin", BACKUP, "binary");
		File telefone = telefone();
		Restore restore = abrir();

		assertEquals("Restore complete.", Espera.mensagem(restaurar(restore, AlertDialog.BUTTON_POSITIVE)));
		// The root mode leaves Wi-Fi off after copying.
		assertFalse(wifi.isWifiEnabled());
		// The bin twin becomes system/bin/wpa_supplicant.
		assertEquals("binary", new String(Files.readAllBytes(new File(telefone, "system/bin/wpa_supplicant").toPath())));
		for (String conf : new String[] { "data/misc/wifi/wpa_supplicant.conf", "data/wifi/bcm_supp.conf" })
			assertEquals(ParseFileTest.BACKUP, new String(Files.readAllBytes(new File(telefone, conf).toPath())));
		// The copy keeps the backup's modification time.
		assertEquals(texto.lastModified(), new File(telefone, "data/wifi/bcm_supp.conf").lastModified());
	}

	/* Opens the backups, starts a restore and returns the error dialog's message; its OK closes the screen. */
	private String erro(int modo) {
		// Each call opens a fresh screen, and OK on the error closes it, so the next call starts
		// clean.
		Restore restore = abrir();
		AlertDialog erro = restaurar(restore, modo);
		String mensagem = Espera.mensagem(erro);
		erro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Espera.ate(restore::isFinishing);
		return mensagem;
	}

	@Test
	public void restoreStopsWithTheErrorThatPreventsIt() throws Exception {
		backup("", BACKUP, "update_config=1\n");
		// A backup without network blocks stops the neutral mode; the positive mode stops earlier,
		// for want of the bin twin.
		assertEquals("The backup holds no network.", erro(AlertDialog.BUTTON_NEUTRAL));
		assertEquals("This backup has no binary file in backups/bin.", erro(AlertDialog.BUTTON_POSITIVE));

		// The phone has neither folder for the text file.
		backup("bin", BACKUP, "binary");
		// Only system/bin exists, so the error comes from the text file.
		new File(device.getRoot(), "system/bin").mkdirs();
		System.setProperty("roottools.device", device.getRoot().getPath());
		assertEquals("Error reading text file!", erro(AlertDialog.BUTTON_POSITIVE));

		// The SD card check comes before the checks above in both modes.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertEquals("The SD card is not mounted.", erro(AlertDialog.BUTTON_NEUTRAL));
		assertEquals("The SD card is not mounted.", erro(AlertDialog.BUTTON_POSITIVE));

		// The SD card is still unmounted here, yet the root error is expected, so root is checked
		// first.
		System.setProperty("roottools.su", "false");
		assertEquals("Root access was not given.", erro(AlertDialog.BUTTON_NEUTRAL));
		assertEquals("Root access was not given.", erro(AlertDialog.BUTTON_POSITIVE));
	}

	/* A Wi-Fi that takes the switch but stays as it is, or drops once it is seen on, until it is released. */
	@Implements(WifiManager.class)
	public static class StuckWifi extends ShadowWifiManager {
		/**
		 * Static so the shadow instance that Robolectric creates sees what the case sets;
		 * tentarDeNovo clears both.
		 */
		static boolean stuck, drops;

		@Implementation
		protected boolean setWifiEnabled(boolean enabled) {
			// While stuck, the switch reports success without changing state, so any wait for the
			// new state runs out.
			return stuck || super.setWifiEnabled(enabled);
		}

		@Implementation
		protected boolean isWifiEnabled() {
			boolean on = super.isWifiEnabled();
			// Wi-Fi is switched off right after it is reported on, so the first check passes and
			// later ones see it off.
			if (drops)
				super.setWifiEnabled(false);
			return on;
		}
	}

	/* Restores on a Wi-Fi gone wrong, checks the question, releases the Wi-Fi and tries again; returns the closing message. */
	private String tentarDeNovo(int modo, String pergunta) {
		AlertDialog denovo = restaurar(abrir(), modo);
		assertEquals(pergunta, Espera.mensagem(denovo));
		// Clearing both before OK lets the retry succeed.
		StuckWifi.stuck = StuckWifi.drops = false;
		denovo.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return Espera.mensagem(Espera.dialogo());
	}

	@Test
	@Config(shadows = StuckWifi.class)
	public void wifiThatWontSwitchOffersToTryAgain() throws Exception {
		backup("", BACKUP, ParseFileTest.BACKUP);
		backup("bin", BACKUP, "binary");
		telefone();

		// Wi-Fi starts off and stays off while stuck, so the neutral mode asks to retry turning it
		// on. After the release, the summary shows both WPA networks.
		wifi.setWifiEnabled(false);
		StuckWifi.stuck = true;
		assertTrue(tentarDeNovo(AlertDialog.BUTTON_NEUTRAL, "Wi-Fi has not turned on yet. Try again?").contains("WPA:  \t2/2"));

		// Wi-Fi is on after the neutral restore and stays on while stuck, so the positive mode
		// asks to retry turning it off.
		StuckWifi.stuck = true;
		assertEquals("Restore complete.", tentarDeNovo(AlertDialog.BUTTON_POSITIVE, "Wi-Fi has not turned off yet. Try again?"));
		assertFalse(wifi.isWifiEnabled());

		// Wi-Fi drops while the backup is read: the networks are restored on trying again.
		StuckWifi.drops = true;
		assertTrue(tentarDeNovo(AlertDialog.BUTTON_NEUTRAL, "Wi-Fi has not turned on yet. Try again?").contains("WPA:  \t2/2"));
	}
}
