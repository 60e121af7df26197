/*
 * Filled by ParseFile. Every field is set once in the constructor and then only read. eapMethod
 * and identity stay null except for EAP networks, and networkType is null for open ones.
 */
package com.belrimex.wifi.passwords;

/* One network of a backup. The password is null for an open network. */
public class NetworkObject {
	
	private String ssid;
	private String password;
	private String networkType;
	private String eapMethod;
	private String identity;
	
	public NetworkObject(String ssid, String password, String networkType, String eapMethod, String identity) {
		this.ssid = ssid;
		this.password = password;
		this.networkType = networkType;
		this.eapMethod = eapMethod;
		this.identity = identity;
	}

	public String getSsid() {
		return ssid;
	}

	public String getPassword() {
		return password;
	}

	/* "WPA", "WEP" or "EAP". */
	public String getNetworkType() {
		return networkType;
	}

	public String getEapMethod() {
		return eapMethod;
	}

	public String getIdentity() {
		return identity;
	}
}
