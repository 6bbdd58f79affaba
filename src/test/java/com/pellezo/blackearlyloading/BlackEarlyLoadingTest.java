/*
 * Checks the provider named blackearlywindow through the calls FML makes on an
 * ImmediateWindowProvider: a ServiceLoader lookup, initialize with no arguments, then module
 * reads, the GLFW handoff and periodic ticks. Internal state is read back with
 * EarlyWindowStart.field, which reflects on DisplayWindow's private fields, so every check here
 * needs the provider to be a DisplayWindow. The LoadingOverlay colours and the Minecraft instance
 * are static and shared across tests, so each test sets or checks them after its own calls.
 */
package com.pellezo.blackearlyloading;

import static net.neoforged.fml.loading.EarlyWindowStart.field;
import static net.neoforged.fml.loading.EarlyWindowStart.neoforgeLayer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LoadingOverlay;
import net.neoforged.fml.earlydisplay.ColourScheme;
import net.neoforged.fml.loading.ImmediateWindowProvider;
import net.neoforged.fml.loading.progress.StartupNotificationManager;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** Drives the mod as FML does: found through ServiceLoader, then through the provider's own methods. */
class BlackEarlyLoadingTest {
    private static final int BLACK = 0xFF000000;

    private static ImmediateWindowProvider provider() {
        List<ImmediateWindowProvider> found = ServiceLoader.load(ImmediateWindowProvider.class).stream()
                .map(ServiceLoader.Provider::get)
                .filter(provider -> provider.name().equals("blackearlywindow"))
                .collect(Collectors.toList());
        // Exactly one registration must match the name: a missing or duplicated service entry
        // fails here, before any test body runs.
        assertEquals(1, found.size());
        return found.get(0);
    }

    private static ImmediateWindowProvider initialized() {
        ImmediateWindowProvider window = provider();
        window.initialize(new String[0]);
        return window;
    }

    /**
     * The supplier is checked as well as both fields, because it is a separate static that can be
     * replaced without touching them.
     */
    private static void assertOverlayBlack() {
        assertEquals(BLACK, LoadingOverlay.LOGO_BACKGROUND_COLOR);
        assertEquals(BLACK, LoadingOverlay.LOGO_BACKGROUND_COLOR_DARK);
        assertEquals(BLACK, LoadingOverlay.BRAND_BACKGROUND.getAsInt());
    }

    @Test
    void foundByNameInDarkModeWithoutItsOwnProgressBar() throws Exception {
        ImmediateWindowProvider window = provider();
        assertInstanceOf(BlackEarlyLoading.class, window);
        // DisplayWindow reads theme from the fml.earlyWindowDarkMode system property at
        // construction, so true means the found instance starts in dark mode.
        assertEquals(true, field(window, "theme"));
        // DisplayWindow adds mainProgress to StartupNotificationManager when it is built, so this
        // expects that bar to be gone from the current list.
        assertFalse(StartupNotificationManager.getCurrentProgress().contains(field(window, "mainProgress")));
    }

    @Test
    void initializeReturnsTheHostTickAndLeavesTheSchemeBlack() throws Exception {
        ImmediateWindowProvider window = provider();
        Runnable tick = window.initialize(new String[0]);
        // DisplayWindow.initialize sets RED, so BLACK shows the scheme was set after the host's
        // initialize ran.
        assertSame(ColourScheme.BLACK, field(window, "colourScheme"));
        tick.run();
        // The host's Runnable increments frames, so 1 after one run shows the host's tick itself
        // was returned.
        assertEquals(1, field(window, "frames"));
    }

    @Test
    void periodicTickDrawsUntilHandoffThenOnlyBlackensAndPollsGlfw() throws Exception {
        ImmediateWindowProvider window = initialized();
        window.periodicTick();
        assertEquals(1, field(window, "frames"));

        window.takeOverGlfwWindow();
        // Putting red back forces the tick after the handoff to blacken the overlay again.
        LoadingOverlay.LOGO_BACKGROUND_COLOR = 0xFFEF323D;
        List<Integer> errors = new ArrayList<>();
        // GLFW is not initialized in this test, so a GLFW call made by the tick reports
        // GLFW_NOT_INITIALIZED; the list records each such error code.
        GLFW.glfwSetErrorCallback((code, description) -> errors.add(code));
        window.periodicTick();
        // glfwSetErrorCallback returns the previous callback, and freeing it releases the native
        // callback made for the lambda.
        GLFW.glfwSetErrorCallback(null).free();
        // frames stays at 1, so nothing is drawn after the handoff.
        assertEquals(1, field(window, "frames"));
        assertEquals(List.of(GLFW.GLFW_NOT_INITIALIZED), errors);
        assertOverlayBlack();
    }

    @Test
    void takeOverGlfwWindowBlackensTheGameAndHandsOverTheHostWindow() throws Exception {
        ImmediateWindowProvider window = initialized();
        assertEquals(field(window, "window"), window.takeOverGlfwWindow());

        // Constructing Minecraft sets the static instance, so the second handoff runs with a game
        // and its options present.
        Minecraft minecraft = new Minecraft();
        ImmediateWindowProvider inGame = initialized();
        assertEquals(field(inGame, "window"), inGame.takeOverGlfwWindow());
        assertTrue(minecraft.options.darkMojangStudiosBackground().get());
        assertOverlayBlack();
        LoadingOverlay.LOGO_BACKGROUND_COLOR_DARK = 0xFF101010;
        // With the dark option on, the original supplier would now return 0xFF101010, so black
        // here means the supplier itself was replaced.
        assertEquals(BLACK, LoadingOverlay.BRAND_BACKGROUND.getAsInt(), "the supplier itself is black");
    }

    @Test
    void updateModuleReadsPointsTheOverlayAtNeoForge() throws Exception {
        ImmediateWindowProvider window = initialized();
        // neoforgeLayer builds a layer in which the jar holding NeoForgeLoadingOverlay is the
        // named module neoforge.
        window.updateModuleReads(neoforgeLayer());
        Method overlay = (Method) field(window, "loadingOverlay");
        // On the class path the class would sit in an unnamed module with a null name, so
        // "neoforge" shows the method came from the layer.
        assertEquals("neoforge", overlay.getDeclaringClass().getModule().getName());
        assertEquals("newInstance", overlay.getName());

        window.updateModuleReads(ModuleLayer.empty());
        // A layer without neoforge keeps the method found earlier.
        assertSame(overlay, field(window, "loadingOverlay"));
    }

    @Test
    void olderProviderBlackensAndNeedsTheNeoForgeModule() throws Exception {
        BlackEarlyLoadingWindow window = new BlackEarlyLoadingWindow();
        window.initialize(new String[0]);
        assertSame(ColourScheme.BLACK, field(window, "colourScheme"));
        window.updateModuleReads(neoforgeLayer());
        assertEquals("newInstance", ((Method) field(window, "loadingOverlay")).getName());
        // Unlike the named provider, this one throws when the layer holds no neoforge module.
        assertThrows(IllegalStateException.class, () -> window.updateModuleReads(ModuleLayer.empty()));
    }
}
