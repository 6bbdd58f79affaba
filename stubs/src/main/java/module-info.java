// Makes the stand-in jar the module "neoforge" when a ModuleLayer holds it; on the class path it is ignored.
module neoforge {
    requires static org.lwjgl.glfw;
}
