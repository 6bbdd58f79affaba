// Stand-in for FML's StartupNotificationManager, which holds the early window's progress bars; not the real one.
package net.neoforged.fml.loading.progress;

import java.util.ArrayList;
import java.util.List;

public class StartupNotificationManager {
    private static final List<ProgressMeter> BARS = new ArrayList<>();

    public static ProgressMeter addProgressBar() {
        ProgressMeter bar = new ProgressMeter();
        BARS.add(bar);
        return bar;
    }

    public static void popBar(ProgressMeter bar) {
        BARS.remove(bar);
    }

    public static List<ProgressMeter> getCurrentProgress() {
        return List.copyOf(BARS);
    }
}
