/*
 * Switches Wi-Fi, then confirms the new state by polling, with an optional WifiLock held around
 * the work. It also rewrites the saved network list: eliminarTodasAsRedes removes every configured
 * network, and one addRede method per security kind builds a WifiConfiguration. Each of these
 * starts from novaConfiguracao, which quotes the SSID, and ends in adicionar, which adds, enables
 * and saves the network. The check methods only wait, so a caller switches first and then calls
 * the matching check.
 */
package com.belrimex.wifi.passwords;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import java.util.List;

/* Switches Wi-Fi and replaces the phone's configured networks, through the WifiManager. */
@SuppressWarnings("deprecation")
public class NetworkManager {
	
	/* How many times, and how many ms apart, Wi-Fi's state is checked after a switch. */
	private static final int TENTATIVAS = 20;
	/**
	 * With 20 tries 500 ms apart, a wait lasts about 10 s before the final check.
	 */
	private static final long INTERVALO = 500;
	
	private WifiManager wifiManager;
	private WifiManager.WifiLock lock;
	
	public NetworkManager(Context context, boolean usarLock) {
		// The application context keeps the manager from holding a short-lived activity context.
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// Without usarLock, lock stays null and wifiLock does nothing.
		if (usarLock)
			lock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "wifi-passwords");
	}
	
	public boolean turnOnWifi() {
		return wifiManager.setWifiEnabled(true);
	}
	
	public boolean turnOffWifi() {
		return wifiManager.setWifiEnabled(false);
	}
	
	public boolean checkTurnedOnWifi() {
		return esperarPorEstado(true);
	}
	
	public boolean checkTurnedOffWifi() {
		return esperarPorEstado(false);
	}
	
	/**
	 * Returns true as soon as the state matches, and an interrupt ends the wait with false.
	 * Example: if Wi-Fi turns on after 1.2 s, the checks at 0, 0.5 and 1.0 s fail and the one at
	 * 1.5 s succeeds.
	 */
	private boolean esperarPorEstado(boolean ligado) {
		for (int i = 0; i < TENTATIVAS; i++) {
			if (wifiManager.isWifiEnabled() == ligado)
				return true;
			try {
				Thread.sleep(INTERVALO);
			} catch (InterruptedException e) {
				return false;
			}
		}
		// A last check after the 20th sleep, so a switch that lands in the final interval still
		// counts.
		return wifiManager.isWifiEnabled() == ligado;
	}
	
	public boolean checkWiFiConnection() {
		return wifiManager.isWifiEnabled();
	}
	
	public void wifiLock(boolean bloquear) {
		if (lock == null)
			return;
		// Release is called only while the lock is held, so an unmatched wifiLock(false) does
		// nothing.
		if (bloquear)
			lock.acquire();
		else if (lock.isHeld())
			lock.release();
	}
	
	public void eliminarTodasAsRedes() {
		// When the list is null nothing is removed, but the save still runs.
		List<WifiConfiguration> redes = wifiManager.getConfiguredNetworks();
		if (redes != null)
			for (WifiConfiguration rede : redes)
				wifiManager.removeNetwork(rede.networkId);
		wifiManager.saveConfiguration();
	}
	
	public boolean addRedeOPEN(NetworkObject rede) {
		WifiConfiguration config = novaConfiguracao(rede);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		return adicionar(config);
	}
	
	public boolean addRedeWEP(NetworkObject rede) {
		WifiConfiguration config = novaConfiguracao(rede);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
		config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
		String chave = rede.getPassword();
		// A key of 10, 26 or 58 hex digits goes in bare as a hex key. Anything else is quoted as
		// text, so abcde becomes "abcde".
		config.wepKeys[0] = chave.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}") ? chave : quote(chave);
		config.wepTxKeyIndex = 0;
		return adicionar(config);
	}
	
	public boolean addRedeWPA(NetworkObject rede) {
		WifiConfiguration config = novaConfiguracao(rede);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		String chave = rede.getPassword();
		// A 64-hex-digit value is a raw PSK and goes in unquoted. Any other passphrase is quoted,
		// so se=gre}do 1 becomes "se=gre}do 1".
		config.preSharedKey = chave.matches("[0-9A-Fa-f]{64}") ? chave : quote(chave);
		return adicionar(config);
	}
	
	public boolean addRedeEAP(NetworkObject rede) {
		WifiConfiguration config = novaConfiguracao(rede);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
		config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
		WifiEnterpriseConfig eap = new WifiEnterpriseConfig();
		eap.setEapMethod(metodoEap(rede.getEapMethod()));
		eap.setIdentity(rede.getIdentity());
		eap.setPassword(rede.getPassword());
		config.enterpriseConfig = eap;
		return adicionar(config);
	}
	
	/**
	 * Matches on the trimmed upper-case prefix, so ttls maps to TTLS. Null, empty or unrecognized
	 * names such as SIM fall back to PEAP.
	 */
	private static int metodoEap(String metodo) {
		String m = metodo == null ? "" : metodo.trim().toUpperCase();
		if (m.startsWith("TTLS"))
			return WifiEnterpriseConfig.Eap.TTLS;
		if (m.startsWith("TLS"))
			return WifiEnterpriseConfig.Eap.TLS;
		if (m.startsWith("PWD"))
			return WifiEnterpriseConfig.Eap.PWD;
		return WifiEnterpriseConfig.Eap.PEAP;
	}
	
	private static WifiConfiguration novaConfiguracao(NetworkObject rede) {
		WifiConfiguration config = new WifiConfiguration();
		// Every SSID is stored in double quotes: Cafe becomes "Cafe".
		config.SSID = quote(rede.getSsid());
		return config;
	}
	
	private static String quote(String s) {
		return "\"" + s + "\"";
	}
	
	/* Adds the network, enables it and saves; true when it was added. */
	private boolean adicionar(WifiConfiguration config) {
		int id = wifiManager.addNetwork(config);
		// addNetwork returns -1 when the network is refused; nothing is enabled or saved then.
		if (id == -1)
			return false;
		// false leaves the other networks enabled rather than switching to this one alone.
		wifiManager.enableNetwork(id, false);
		wifiManager.saveConfiguration();
		return true;
	}
}
