// Stand-in for Minecraft's Options; not the real one.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Boolean> darkMojangStudiosBackground = new OptionInstance<>(false);

    public OptionInstance<Boolean> darkMojangStudiosBackground() {
        return darkMojangStudiosBackground;
    }
}
