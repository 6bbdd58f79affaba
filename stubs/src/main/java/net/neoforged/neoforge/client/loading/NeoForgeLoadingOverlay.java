// Stand-in for NeoForge's loading overlay, in the module "neoforge"; not the real one.
package net.neoforged.neoforge.client.loading;

public class NeoForgeLoadingOverlay {
    public static NeoForgeLoadingOverlay newInstance() {
        return new NeoForgeLoadingOverlay();
    }
}
