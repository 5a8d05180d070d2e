/*
 * Once the targeted screen's init finishes, adds two buttons along its top left: one opens the VPN
 * list with this screen as its parent, the other flips McVPN's enabled state and relabels itself
 * from it.
 */
package com.example.mcvpn.mixin;

import com.example.mcvpn.McVPN;
import com.example.mcvpn.gui.VpnButton;
import com.example.mcvpn.gui.VpnListScreen;

import net.minecraft.class_2561;
import net.minecraft.class_437;
import net.minecraft.class_500;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_500.class)
public abstract class MultiplayerScreenMixin extends class_437 {

    protected MultiplayerScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "method_25426", at = @At("TAIL"), remap = false)
    private void mcvpn$addVpnButtons(CallbackInfo ci) {
        // Spans x 8 to 108 and y 8 to 28, so a click at 20,15 lands on it.
        this.method_37063(new VpnButton(8, 8, 100, 20, class_2561.method_43470("VPN List"), button -> {
            this.field_22787.method_1507(new VpnListScreen(this));
        }));
        this.method_37063(new VpnButton(112, 8, 100, 20, class_2561.method_43470(vpnLabel()), button -> {
            McVPN.setVpnEnabled(!McVPN.isVpnEnabled());
            // Reads the state back instead of assuming it flipped, so the label shows whatever
            // state setVpnEnabled left.
            button.method_25355(class_2561.method_43470(vpnLabel()));
        }));
    }

    private static String vpnLabel() {
        return "VPN: " + (McVPN.isVpnEnabled() ? "ON" : "OFF");
    }
}
