// The start, standing in for FML's early-window part; not FML. It picks the provider that
// config/fml.toml's earlyWindowProvider names (the argument), drives it as FML does and prints
// what a player would see after each step.
package net.neoforged.fml.loading;

import java.lang.module.Configuration;
import java.lang.module.ModuleFinder;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ServiceLoader;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.neoforged.fml.earlydisplay.DisplayWindow;
import net.neoforged.fml.loading.progress.StartupNotificationManager;
import net.neoforged.neoforge.client.loading.NeoForgeLoadingOverlay;
import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;

public class EarlyWindowStart {
    public static void main(String[] args) throws Exception {
        ImmediateWindowProvider window = null;
        for (ImmediateWindowProvider provider : ServiceLoader.load(ImmediateWindowProvider.class)) {
            if (provider.name().equals(args[0])) {
                window = provider;
            }
        }
        if (window == null) {
            System.out.println("No early window provider named " + args[0]);
            System.exit(1);
        }
        GLFW.glfwSetErrorCallback((code, description) ->
                System.out.println("GLFW error: " + GLFWErrorCallback.getDescription(description)));
        show("constructed", window);
        window.initialize(args).run();
        show("initialize", window);
        window.updateModuleReads(neoforgeLayer());
        show("updateModuleReads", window);
        new Minecraft();
        window.takeOverGlfwWindow();
        show("takeOverGlfwWindow", window);
        for (int i = 0; i < 3; i++) {
            window.periodicTick();
        }
        show("periodicTick x3", window);
    }

    private static void show(String step, ImmediateWindowProvider window) throws ReflectiveOperationException {
        Minecraft minecraft = Minecraft.getInstance();
        Method overlay = (Method) field(window, "loadingOverlay");
        System.out.printf("%s: %s theme=%s colourScheme=%s progressBars=%d loadingOverlay=%s"
                        + " darkMojangStudiosBackground=%s background=%08X frames=%s%n",
                step, window.getClass().getName(), field(window, "theme"), field(window, "colourScheme"),
                StartupNotificationManager.getCurrentProgress().size(), overlay == null ? null
                        : overlay.getDeclaringClass().getModule().getName() + "/" + overlay.getDeclaringClass().getSimpleName() + "." + overlay.getName(),
                minecraft == null ? "(no game yet)" : minecraft.options.darkMojangStudiosBackground().get(),
                LoadingOverlay.BRAND_BACKGROUND.getAsInt(), field(window, "frames"));
    }

    /** Reads one of DisplayWindow's private fields. */
    public static Object field(Object window, String name) throws ReflectiveOperationException {
        Field field = DisplayWindow.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(window);
    }

    /** A layer holding the module "neoforge", built from the jar these stand-ins come from. */
    public static ModuleLayer neoforgeLayer() throws Exception {
        Path jar = Path.of(NeoForgeLoadingOverlay.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        ModuleLayer boot = ModuleLayer.boot();
        Configuration config = boot.configuration().resolve(ModuleFinder.of(jar), ModuleFinder.of(), Set.of("neoforge"));
        return boot.defineModulesWithOneLoader(config, NeoForgeLoadingOverlay.class.getClassLoader());
    }
}
