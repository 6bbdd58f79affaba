// Stand-in for FML's ColourScheme of the early window; not the real one.
package net.neoforged.fml.earlydisplay;

public enum ColourScheme {
    RED, BLACK
}
