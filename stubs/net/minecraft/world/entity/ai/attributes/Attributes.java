// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.entity.ai.attributes;

/** The attributes the mod names (and the ones living entities always have). */
public final class Attributes {
    public static final Attribute MAX_HEALTH = new Attribute("max_health", 20.0, 1.0, 1024.0);
    public static final Attribute MOVEMENT_SPEED = new Attribute("movement_speed", 0.7, 0.0, 1024.0);
    public static final Attribute FOLLOW_RANGE = new Attribute("follow_range", 32.0, 0.0, 2048.0);
    public static final Attribute ATTACK_DAMAGE = new Attribute("attack_damage", 2.0, 0.0, 2048.0);
    public static final Attribute ARMOR = new Attribute("armor", 0.0, 0.0, 30.0);

    private Attributes() {
    }
}
