/*
 * Subclasses the NeoForge early display window to give it its own provider name and to write two
 * private DisplayWindow fields through VarHandles built with a private lookup. initialize runs the
 * parent setup first, then swaps in the black colour scheme. updateModuleReads must be passed the
 * layer that holds the "neoforge" module. It finds a public static newInstance method on
 * NeoForgeLoadingOverlay and stores that Method in the loadingOverlay field.
 */
package com.pellezo.blackearlyloading;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;

import net.neoforged.fml.earlydisplay.ColourScheme;
import net.neoforged.fml.earlydisplay.DisplayWindow;

public final class BlackEarlyLoadingWindow extends DisplayWindow {

    public static final String PROVIDER_NAME = "blackearlywindow";

    /**
     * Both handles are resolved when the class initializes, so a missing field, or one of another
     * type, makes findField throw and class loading fail.
     */
    private static final VarHandle COLOUR_SCHEME = findField("colourScheme", ColourScheme.class);
    private static final VarHandle LOADING_OVERLAY = findField("loadingOverlay", Method.class);

    @Override
    public String name() {
        return PROVIDER_NAME;
    }

    @Override
    public Runnable initialize(String[] arguments) {
        final var tick = super.initialize(arguments);

        // Set only after the parent's setup has run; the tick runnable it returned is passed back
        // unchanged.
        COLOUR_SCHEME.set(this, ColourScheme.BLACK);

        return tick;
    }

    public void updateModuleReads(ModuleLayer layer) {
        final Module neoForgeModule = layer.findModule("neoforge")
                .orElseThrow(() -> new IllegalStateException("Could not find neoforge module"));

        getClass().getModule().addReads(neoForgeModule);

        // `loadingOverlay` is a private field of DisplayWindow, so it is set through a VarHandle
        // to the static NeoForgeLoadingOverlay.newInstance method

        final Class<?> overlayClass = Class.forName(
                neoForgeModule,
                "net.neoforged.neoforge.client.loading.NeoForgeLoadingOverlay");
        // Class.forName with a module argument returns null rather than throwing when the class is
        // absent, hence this check.
        if (overlayClass == null) {
            throw new IllegalStateException("Could not find NeoForgeLoadingOverlay");
        }

        // getMethods lists only public methods, inherited ones included, in no set order; the
        // first static one named newInstance is taken whatever its parameters.
        final Method newInstance = Arrays.stream(overlayClass.getMethods())
                .filter(method -> method.getName().equals("newInstance"))
                .filter(method -> Modifier.isStatic(method.getModifiers()))
                .findFirst()
                .orElseThrow(() -> new IllegalStateException("Could not find NeoForgeLoadingOverlay.newInstance"));

        LOADING_OVERLAY.set(this, newInstance);
    }

    private static VarHandle findField(String name, Class<?> type) {
        try {
            // privateLookupIn throws IllegalAccessException, a ReflectiveOperationException
            // wrapped below, unless DisplayWindow's package is open to this module.
            final var lookup = MethodHandles.privateLookupIn(DisplayWindow.class, MethodHandles.lookup());
            return lookup.findVarHandle(DisplayWindow.class, name, type);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not access DisplayWindow." + name, e);
        }
    }
}
