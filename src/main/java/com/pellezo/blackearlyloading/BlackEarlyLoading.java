/*
 * Swaps the early loading display for a black one by subclassing DisplayWindow, turning on the
 * dark-mode system property and reusing the superclass's own startup, tick and handoff steps.
 * Before the GLFW window is handed over, each tick runs the superclass logic. Once
 * takeOverGlfwWindow sees a field named theme, the handedOff flag makes periodicTick only
 * re-blacken the game's loading overlay and poll events. Colours are forced by writing the
 * superclass's private fields through var handles, and the overlay's static fields through
 * sun.misc.Unsafe, all looked up by name.
 */
package com.pellezo.blackearlyloading;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.function.IntSupplier;

import net.neoforged.fml.earlydisplay.DisplayWindow;

public final class BlackEarlyLoading extends DisplayWindow {

	public static final String PROVIDER_NAME = "blackearlywindow";
	/**
	 * Written into the overlay's int colour fields and returned by the replacement IntSupplier
	 * fields.
	 */
	private static final int BLACK = 0xFF000000;

	static {
		// Placed in the static initializer, so the property is already set before the constructor
		// or initialize runs.
		System.setProperty("fml.earlyWindowDarkMode", "true");
	}

	/**
	 * Volatile, so the value written in takeOverGlfwWindow is visible to whichever thread later
	 * calls periodicTick.
	 */
	private volatile boolean handedOff;

	public BlackEarlyLoading() {
		removeOwnExtraProgressBar();
	}

	@Override
	public String name() {
		return PROVIDER_NAME;
	}

	@Override
	public Runnable initialize(String[] arguments) {
		try {
			// Calls the superclass implementation directly, then recolours the old-style window
			Runnable tick = (Runnable) MethodHandles.lookup()
				.findSpecial(DisplayWindow.class, "initialize", MethodType.methodType(Runnable.class, String[].class), BlackEarlyLoading.class)
				.bindTo(this)
				.invoke(arguments);
			// This runs after the superclass call, so the BLACK scheme replaces whatever that
			// initialization stored in colourScheme.
			blackOldWindow();
			return tick;
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public long takeOverGlfwWindow() {
		// Blackening on both sides of the superclass handoff overwrites any overlay colour or
		// option that the handoff resets.
		blackMinecraftOverlay();
		long window = superLong("takeOverGlfwWindow");
		// Stays false when DisplayWindow has no theme field, so periodicTick keeps delegating to
		// the superclass.
		handedOff = hasDisplayField("theme");
		blackMinecraftOverlay();
		return window;
	}

	@Override
	public void periodicTick() {
		if (!handedOff) {
			super.periodicTick();
			return;
		}

		blackMinecraftOverlay();
		// Polling keeps the handed-over window processing events while no superclass tick runs.
		pollEvents();
	}

	@Override
	public void updateModuleReads(ModuleLayer layer) {
		// Only acts when the superclass keeps the overlay factory as a Method-typed field.
		if (!hasDisplayField("loadingOverlay", Method.class)) {
			return;
		}

		Module neo = layer.findModule("neoforge").orElse(null);
		if (neo == null) {
			return;
		}

		getClass().getModule().addReads(neo);
		Class<?> overlay = Class.forName(neo, "net.neoforged.neoforge.client.loading.NeoForgeLoadingOverlay");
		// Class.forName with a Module returns null instead of throwing when the class is absent.
		// The stream below picks the first public static newInstance, and orElseThrow fails with
		// NoSuchElementException if there is none.
		if (overlay == null) {
			return;
		}

		set("loadingOverlay", Method.class, Arrays.stream(overlay.getMethods())
			.filter(m -> m.getName().equals("newInstance"))
			.filter(m -> Modifier.isStatic(m.getModifiers()))
			.findFirst()
			.orElseThrow());
	}

	private void removeOwnExtraProgressBar() {
		// Popping the main progress bar only applies when DisplayWindow declares a theme field;
		// any failure during the pop is swallowed.
		if (!hasDisplayField("theme")) {
			return;
		}

		try {
			Class<?> meter = Class.forName("net.neoforged.fml.loading.progress.ProgressMeter");
			Object mainProgress = get("mainProgress", meter);
			Class.forName("net.neoforged.fml.loading.progress.StartupNotificationManager")
				.getMethod("popBar", meter)
				.invoke(null, mainProgress);
		} catch (Throwable ignored) {
		}
	}

	private void blackOldWindow() {
		try {
			Class<?> type = Class.forName("net.neoforged.fml.earlydisplay.ColourScheme");
			// A missing ColourScheme class is ignored, but a missing BLACK field or an access
			// failure is rethrown.
			if (hasDisplayField("colourScheme", type)) {
				set("colourScheme", type, type.getField("BLACK").get(null));
			}
		} catch (ClassNotFoundException ignored) {
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private static void blackMinecraftOverlay() {
		forceMojangOption();
		forceLoadingOverlayColor();
	}

	private static void forceMojangOption() {
		try {
			Object minecraft = loadClass("net.minecraft.client.Minecraft", false).getMethod("getInstance").invoke(null);
			// getInstance yields null until the game client exists, so early calls do nothing.
			if (minecraft == null) {
				return;
			}

			Object options = minecraft.getClass().getField("options").get(minecraft);
			Object option = options.getClass().getMethod("darkMojangStudiosBackground").invoke(options);
			// Only the first public one-argument set method receives Boolean.TRUE.
			for (Method method : option.getClass().getMethods()) {
				if (method.getName().equals("set") && method.getParameterCount() == 1) {
					method.invoke(option, Boolean.TRUE);
					return;
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private static void forceLoadingOverlayColor() {
		try {
			// Initializing the class first means its static initializer cannot later overwrite the
			// black values written below.
			Class<?> overlay = loadClass("net.minecraft.client.gui.screens.LoadingOverlay", true);
			for (String name : new String[] {"LOGO_BACKGROUND_COLOR", "LOGO_BACKGROUND_COLOR_DARK"}) {
				try {
					// Each name is tried separately, so a missing field skips only that write.
					putStaticInt(overlay.getDeclaredField(name), BLACK);
				} catch (NoSuchFieldException ignored) {
				}
			}

			for (Field field : overlay.getDeclaredFields()) {
				// Every static IntSupplier field is replaced, whatever its name, with a supplier
				// that always returns BLACK.
				if (Modifier.isStatic(field.getModifiers()) && field.getType() == IntSupplier.class) {
					putStaticObject(field, (IntSupplier) () -> BLACK);
				}
			}
		} catch (Throwable ignored) {
		}
	}

	private static void pollEvents() {
		try {
			loadClass("org.lwjgl.glfw.GLFW", false).getMethod("glfwPollEvents").invoke(null);
		} catch (Throwable ignored) {
		}
	}

	private Object get(String field, Class<?> type) {
		try {
			// privateLookupIn grants access to DisplayWindow's private fields. findVarHandle needs
			// the exact declared type, so a name or type mismatch ends in a RuntimeException.
			return MethodHandles.privateLookupIn(DisplayWindow.class, MethodHandles.lookup())
				.findVarHandle(DisplayWindow.class, field, type)
				.get(this);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	private void set(String field, Class<?> type, Object value) {
		try {
			MethodHandles.privateLookupIn(DisplayWindow.class, MethodHandles.lookup())
				.findVarHandle(DisplayWindow.class, field, type)
				.set(this, value);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	// Invokes the superclass version of a no-argument method returning long
	private long superLong(String method) {
		try {
			return (long) MethodHandles.lookup()
				.findSpecial(DisplayWindow.class, method, MethodType.methodType(long.class), BlackEarlyLoading.class)
				.bindTo(this)
				.invoke();
		} catch (Throwable e) {
			throw new RuntimeException(e);
		}
	}

	private static boolean hasDisplayField(String name) {
		// Only fields declared directly on DisplayWindow count, not inherited ones.
		return Arrays.stream(DisplayWindow.class.getDeclaredFields())
			.anyMatch(f -> f.getName().equals(name));
	}

	private static boolean hasDisplayField(String name, Class<?> type) {
		return Arrays.stream(DisplayWindow.class.getDeclaredFields())
			.anyMatch(f -> f.getName().equals(name) && f.getType() == type);
	}

	private static Class<?> loadClass(String name, boolean initialize) throws ClassNotFoundException {
		// The context loader is tried first. When it is null or lacks the class, this class's own
		// loader is used.
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		if (loader != null) {
			try {
				return Class.forName(name, initialize, loader);
			} catch (ClassNotFoundException ignored) {
			}
		}
		return Class.forName(name, initialize, BlackEarlyLoading.class.getClassLoader());
	}

	// Writes static (possibly final) fields through sun.misc.Unsafe
	private static void putStaticObject(Field field, Object value) throws ReflectiveOperationException {
		Object unsafe = unsafe();
		// staticFieldBase and staticFieldOffset locate the field's storage, and the volatile put
		// makes the write visible to other threads.
		Object base = unsafe.getClass().getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
		long offset = (long) unsafe.getClass().getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
		unsafe.getClass().getMethod("putObjectVolatile", Object.class, long.class, Object.class).invoke(unsafe, base, offset, value);
	}

	private static void putStaticInt(Field field, int value) throws ReflectiveOperationException {
		Object unsafe = unsafe();
		Object base = unsafe.getClass().getMethod("staticFieldBase", Field.class).invoke(unsafe, field);
		long offset = (long) unsafe.getClass().getMethod("staticFieldOffset", Field.class).invoke(unsafe, field);
		unsafe.getClass().getMethod("putIntVolatile", Object.class, long.class, int.class).invoke(unsafe, base, offset, value);
	}

	private static Object unsafe() throws ReflectiveOperationException {
		// Reading jdk.unsupported lets this module reach sun.misc, and theUnsafe is the private
		// static singleton opened with setAccessible.
		ModuleLayer.boot().findModule("jdk.unsupported").ifPresent(BlackEarlyLoading.class.getModule()::addReads);
		Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
		field.setAccessible(true);
		return field.get(null);
	}
}
