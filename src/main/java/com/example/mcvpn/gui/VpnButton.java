/*
 * A button built from bounds, label and press action, always passing class_4185.field_40754 as the
 * last argument.
 */
package com.example.mcvpn.gui;

import net.minecraft.class_2561;
import net.minecraft.class_4185;

public class VpnButton extends class_4185 {
    public VpnButton(int x, int y, int width, int height, class_2561 message, class_4185.class_4241 onPress) {
        super(x, y, width, height, message, onPress, class_4185.field_40754);
    }
}
