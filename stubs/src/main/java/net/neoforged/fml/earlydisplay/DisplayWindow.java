// Stand-in for FML's early loading window, DisplayWindow; not the real one. It opens no window:
// the handle is a plain number and drawing a frame counts it.
package net.neoforged.fml.earlydisplay;

import java.lang.reflect.Method;

import net.neoforged.fml.loading.ImmediateWindowProvider;
import net.neoforged.fml.loading.progress.ProgressMeter;
import net.neoforged.fml.loading.progress.StartupNotificationManager;

public class DisplayWindow implements ImmediateWindowProvider {
    private final boolean theme = Boolean.getBoolean("fml.earlyWindowDarkMode");
    private final ProgressMeter mainProgress = StartupNotificationManager.addProgressBar();
    private ColourScheme colourScheme;
    private Method loadingOverlay;
    private long window;
    private int frames;

    @Override
    public String name() {
        return "fmlearlywindow";
    }

    @Override
    public Runnable initialize(String[] arguments) {
        colourScheme = ColourScheme.RED;
        window = 1;
        return () -> frames++;
    }

    @Override
    public long takeOverGlfwWindow() {
        return window;
    }

    @Override
    public void periodicTick() {
        frames++;
    }

    @Override
    public void updateModuleReads(ModuleLayer layer) {
    }
}
