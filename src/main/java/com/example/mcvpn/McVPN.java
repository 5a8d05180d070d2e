/*
 * Keeps the proxy on/off flag and the last SOCKS host and port in static fields, and applies them
 * in two ways. setVpnEnabled writes or clears the JVM socksProxyHost and socksProxyPort
 * properties. setupProxySelector installs a process-wide ProxySelector that reads the same fields
 * on every select call. When enabled, that selector sends http, https, tcp, socket and socks URIs
 * to the stored SOCKS address, except hosts on a fixed list of authentication and session domains,
 * and passes everything else to the selector that was installed before it. ProxyHelper reads the
 * same state through the getters.
 */
package com.example.mcvpn;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class McVPN implements ModInitializer {
    public static final String MOD_ID = "mcvpn";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * The selector and ProxyHelper share these fields; an empty lastHost means no proxy has been
     * set, and 1080, the usual SOCKS port, is only a default until a host is stored.
     */
    private static boolean vpnEnabled = false;
    private static String lastHost = "";
    private static int lastPort = 1080;

    @Override
    public void onInitialize() {
        LOGGER.info("McVPN Initialized");
    }

    public static void setupProxySelector() {
        // The selector is captured before it is replaced so the new one can delegate to it; if
        // there was none, the fallback is a direct connection.
        final ProxySelector defaultSelector = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                try {
                    if (uri == null) {
                        return defaultSelector != null ? defaultSelector.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
                    }

                    String scheme = uri.getScheme();
                    if (scheme == null) {
                        return defaultSelector != null ? defaultSelector.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
                    }

                    scheme = scheme.toLowerCase();
                    // Any other scheme, or any scheme while disabled, falls through to the
                    // previous selector at the end.
                    boolean isNetworkScheme = scheme.equals("http") || scheme.equals("https") || scheme.equals("tcp")
                            || scheme.equals("socket") || scheme.equals("socks");

                    if (vpnEnabled && lastHost != null && !lastHost.isEmpty() && isNetworkScheme) {
                        String host = uri.getHost();
                        if (host != null) {
                            // Authentication and session services always connect directly.
                            String lower = host.toLowerCase();
                            // The check uses contains rather than a suffix match, so a host with
                            // one of these strings anywhere in its name connects directly.
                            if (lower.contains("mojang.com") || lower.contains("minecraft.net")
                                    || lower.contains("minecraftservices.com") || lower.contains("microsoft.com")
                                    || lower.contains("live.com") || lower.contains("msftauth.net")
                                    || lower.contains("xboxlive.com")) {
                                return Collections.singletonList(Proxy.NO_PROXY);
                            }
                        }

                        // A host name given here is resolved when the address is built, on each
                        // select call.
                        InetSocketAddress proxyAddr = new InetSocketAddress(lastHost, lastPort);
                        return Collections.singletonList(new Proxy(Proxy.Type.SOCKS, proxyAddr));
                    }
                } catch (Throwable t) {
                    // Any error is logged and the URI goes to the fallback below instead of
                    // failing the caller's connection.
                    LOGGER.warn("ProxySelector error: {}", t.toString());
                }

                return defaultSelector != null ? defaultSelector.select(uri) : Collections.singletonList(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                if (defaultSelector != null)
                    defaultSelector.connectFailed(uri, sa, ioe);
            }
        });
    }

    public static boolean isVpnEnabled() {
        return vpnEnabled;
    }

    public static void setVpnEnabled(boolean enabled) {
        // Enabling with no remembered host is refused and leaves the proxy off; otherwise the
        // remembered host and port are reused.
        if (enabled && (lastHost == null || lastHost.isEmpty())) {
            vpnEnabled = false;
            return;
        }
        setVpnEnabled(enabled, lastHost, lastPort);
    }

    public static void setVpnEnabled(boolean enabled, String host, int port) {
        // The flag is set first but forced back to false in the else branch, so enabling with a
        // null or empty host ends disabled.
        vpnEnabled = enabled;
        if (enabled && host != null && !host.isEmpty()) {
            // Host and port are only stored on a successful enable, so a later disable keeps them
            // for setVpnEnabled(true).
            lastHost = host;
            lastPort = port;
            // These are the standard JVM SOCKS properties, which the JDK's own proxy selection
            // reads.
            System.setProperty("socksProxyHost", host);
            System.setProperty("socksProxyPort", String.valueOf(port));
            LOGGER.info("VPN Enabled: " + host + ":" + port);
        } else {
            System.clearProperty("socksProxyHost");
            System.clearProperty("socksProxyPort");
            LOGGER.info("VPN Disabled");
            vpnEnabled = false;
        }
    }
    
    public static String getLastHost() { return lastHost; }
    public static int getLastPort() { return lastPort; }
}
