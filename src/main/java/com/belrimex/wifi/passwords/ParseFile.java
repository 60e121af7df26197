/*
 * Finds each network block with a regular expression and turns its key=value lines into a map,
 * with surrounding quotes stripped. Each block is then classified: EAP key management comes first,
 * then a psk, then wep_key0, and anything else is open. The list is rebuilt on every extractInfo
 * call, and getParseFile returns that same list.
 */
package com.belrimex.wifi.passwords;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/* Reads the networks of a wpa_supplicant.conf backup. */
public class ParseFile {
	
	/**
	 * DOTALL lets the lazy group span lines, and the closing brace must start its own line after
	 * optional whitespace. A } inside a value such as se=gre}do 1 therefore does not end the
	 * block.
	 */
	private static final Pattern NETWORK_BLOCK = Pattern.compile("network=\\{(.*?)\\n\\s*\\}", Pattern.DOTALL);
	
	private ArrayList<NetworkObject> redes = new ArrayList<NetworkObject>();
	
	/* Keeps a NetworkObject for each network={...} block; true when there was at least one. */
	public boolean extractInfo(String texto) {
		redes.clear();
		Matcher bloco = NETWORK_BLOCK.matcher(texto);
		while (bloco.find()) {
			Map<String, String> campos = new HashMap<String, String>();
			for (String linha : bloco.group(1).split("\n")) {
				// igual > 0 skips lines without = and lines that start with it. Only the first =
				// splits, so psk="a=b" keeps a=b.
				int igual = linha.indexOf('=');
				if (igual > 0)
					campos.put(linha.substring(0, igual).trim(), unquote(linha.substring(igual + 1).trim()));
			}
			
			String keyMgmt = campos.containsKey("key_mgmt") ? campos.get("key_mgmt") : "";
			String ssid = campos.get("ssid");
			if (keyMgmt.contains("WPA-EAP") || keyMgmt.contains("IEEE8021X"))
				redes.add(new NetworkObject(ssid, campos.get("password"), "EAP", campos.get("eap"), campos.get("identity")));
			else if (campos.containsKey("psk"))
				redes.add(new NetworkObject(ssid, campos.get("psk"), "WPA", null, null));
			else if (campos.containsKey("wep_key0"))
				redes.add(new NetworkObject(ssid, campos.get("wep_key0"), "WEP", null, null));
			else
				redes.add(new NetworkObject(ssid, null, null, null, null));
		}
		return redes.size() > 0;
	}
	
	private static String unquote(String valor) {
		if (valor.length() >= 2 && valor.startsWith("\"") && valor.endsWith("\""))
			return valor.substring(1, valor.length() - 1);
		return valor;
	}
	
	public ArrayList<NetworkObject> getParseFile() {
		return redes;
	}
}
