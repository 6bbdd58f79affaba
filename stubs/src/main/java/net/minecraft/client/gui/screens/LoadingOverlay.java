// Stand-in for Minecraft's LoadingOverlay, not the real one: only the colour it fills the screen with.
package net.minecraft.client.gui.screens;

import java.util.function.IntSupplier;

import net.minecraft.client.Minecraft;

public class LoadingOverlay {
    // Not compile-time constants, so that readers see what is written here later.
    public static int LOGO_BACKGROUND_COLOR = 0xFFEF323D;
    public static int LOGO_BACKGROUND_COLOR_DARK = 0xFF101010;
    public static IntSupplier BRAND_BACKGROUND = () -> Minecraft.getInstance() != null
            && Minecraft.getInstance().options.darkMojangStudiosBackground().get()
            ? LOGO_BACKGROUND_COLOR_DARK : LOGO_BACKGROUND_COLOR;
}
