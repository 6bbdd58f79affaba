// Stand-in for FML's ImmediateWindowProvider, the type FML loads early windows as; not the real one.
package net.neoforged.fml.loading;

public interface ImmediateWindowProvider {
    String name();

    Runnable initialize(String[] arguments);

    long takeOverGlfwWindow();

    void periodicTick();

    void updateModuleReads(ModuleLayer layer);
}
