/*
 * Builds a Netty SOCKS5 handler from McVPN's stored host and port and puts it at the head of a
 * channel's pipeline, so the outgoing connection goes through that proxy.
 */
package com.example.mcvpn.network;

import com.example.mcvpn.McVPN;

import io.netty.channel.Channel;
import io.netty.handler.proxy.Socks5ProxyHandler;

import java.net.InetSocketAddress;

public class ProxyHelper {
    public static void addProxyHandler(Channel ch) {
        if (McVPN.isVpnEnabled()) {
            String host = McVPN.getLastHost();
            int port = McVPN.getLastPort();
            if (host != null && !host.isEmpty()) {
                Socks5ProxyHandler handler = new Socks5ProxyHandler(new InetSocketAddress(host, port));
                try {
                    // If setting the 5-second timeout fails, the failure is ignored and the
                    // handler is still added with its default timeout.
                    handler.setConnectTimeoutMillis(5000);
                } catch (Throwable ignored) {}
                ch.pipeline().addFirst(handler);
                McVPN.LOGGER.info("Injected SOCKS5 proxy handler for: " + host + ":" + port);
            }
        }
    }
}
