/*
 * Hooks the start of initChannel in the client connection's channel initializer, so that when the
 * proxy is enabled a SOCKS5 handler goes into the pipeline before the game adds its own handlers.
 * require = 0 lets loading continue if the target cannot be found.
 */
package com.example.mcvpn.mixin;

import com.example.mcvpn.McVPN;
import com.example.mcvpn.network.ProxyHelper;

import io.netty.channel.Channel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "net.minecraft.network.ClientConnection$1")
public abstract class ClientConnectionInitializerMixin {

    @Inject(method = "initChannel", at = @At("HEAD"), remap = false, require = 0)
    private void mcvpn$injectProxy(Channel ch, CallbackInfo ci) {
        if (McVPN.isVpnEnabled()) {
            ProxyHelper.addProxyHandler(ch);
        }
    }
}
