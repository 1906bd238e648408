// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.block;

/** The sounds of a block (only named: the stand-in plays no audio). */
public final class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType METAL = new SoundType("metal");

    private final String name;

    private SoundType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
