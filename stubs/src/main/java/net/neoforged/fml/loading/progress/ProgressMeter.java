// Stand-in for FML's ProgressMeter, one progress bar of the early window; not the real one.
package net.neoforged.fml.loading.progress;

public class ProgressMeter {
}
