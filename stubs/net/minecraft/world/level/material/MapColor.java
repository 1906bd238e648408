// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.material;

/** The colour a block shows on maps (only named here; nothing draws maps). */
public final class MapColor {
    public static final MapColor NONE = new MapColor("none");
    public static final MapColor WOOD = new MapColor("wood");
    public static final MapColor METAL = new MapColor("metal");
    public static final MapColor COLOR_LIGHT_BLUE = new MapColor("light_blue");
    public static final MapColor COLOR_LIGHT_GRAY = new MapColor("light_gray");
    public static final MapColor COLOR_PURPLE = new MapColor("purple");
    public static final MapColor COLOR_GREEN = new MapColor("green");
    public static final MapColor COLOR_RED = new MapColor("red");
    public static final MapColor COLOR_BLACK = new MapColor("black");

    private final String name;

    private MapColor(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
