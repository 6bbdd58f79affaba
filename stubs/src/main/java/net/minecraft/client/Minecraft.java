// Stand-in for Minecraft's client, not the real game: the instance and its options only.
package net.minecraft.client;

public class Minecraft {
    private static Minecraft instance;
    public final Options options = new Options();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }
}
