/*
 * Installs the proxy-aware selector when the client-side mod initializes.
 */
package com.example.mcvpn;

import net.fabricmc.api.ClientModInitializer;

public class McVPNClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		McVPN.setupProxySelector();
	}
}
