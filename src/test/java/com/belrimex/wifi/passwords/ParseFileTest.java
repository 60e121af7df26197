/*
 * Parses a five-network wpa_supplicant backup and checks each network's type, secret and EAP
 * fields in file order. RestoreTest reuses BACKUP and HEX_PSK as the content it restores onto the
 * phone.
 */
package com.belrimex.wifi.passwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class ParseFileTest {

	static final String HEX_PSK = "0123456789abcdef0123456789abcdef0123456789abcdef0123456789abcdef";

	/**
	 * The ctrl_interface and update_config lines lie outside any block and must be ignored. The
	 * Escritorio psk holds = and }, to show that only the surrounding quotes are stripped and that
	 * the block is not cut short.
	 */
	static final String BACKUP = "ctrl_interface=DIR=/data/misc/wifi/sockets\nupdate_config=1\n\n"
			+ "network={\n\tssid=\"Cafe\"\n\tkey_mgmt=NONE\n\tpriority=1\n}\n\n"
			+ "network={\n\tssid=\"Casa\"\n\twep_key0=\"abcde\"\n\tkey_mgmt=NONE\n}\n\n"
			+ "network={\n\tssid=\"Escritorio\"\n\tpsk=\"se=gre}do 1\"\n\tkey_mgmt=WPA-PSK\n}\n\n"
			+ "network={\n\tssid=\"Hex\"\n\tpsk=" + HEX_PSK + "\n\tkey_mgmt=WPA-PSK\n}\n\n"
			+ "network={\n\tssid=\"Universidade\"\n\tkey_mgmt=WPA-EAP IEEE8021X\n\teap=PEAP\n"
			+ "\tidentity=\"aluno\"\n\tpassword=\"chave\"\n}\n";

	@Test
	public void readsEachKindOfNetwork() {
		ParseFile pf = new ParseFile();
		assertTrue(pf.extractInfo(BACKUP));
		List<NetworkObject> redes = pf.getParseFile();
		assertEquals(5, redes.size());

		assertEquals("Cafe", redes.get(0).getSsid());
		// Cafe has neither psk nor wep_key0, so it parses as open with a null password.
		assertNull(redes.get(0).getPassword());

		assertEquals("WEP", redes.get(1).getNetworkType());
		assertEquals("abcde", redes.get(1).getPassword());

		assertEquals("WPA", redes.get(2).getNetworkType());
		assertEquals("se=gre}do 1", redes.get(2).getPassword());
		assertEquals(HEX_PSK, redes.get(3).getPassword());

		NetworkObject eap = redes.get(4);
		assertEquals("EAP", eap.getNetworkType());
		assertEquals("Universidade", eap.getSsid());
		assertEquals("PEAP", eap.getEapMethod());
		assertEquals("aluno", eap.getIdentity());
		assertEquals("chave", eap.getPassword());
	}
}
