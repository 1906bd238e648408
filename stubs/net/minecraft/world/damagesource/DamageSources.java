// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.damagesource;

import java.util.Set;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jetbrains.annotations.Nullable;

/** Factories for the damage sources the mod deals. */
public class DamageSources {
    /**
     * Each type carries only the tags listed here. In the vanilla data pack, arrow, thrown and
     * mob_projectile damage are also in is_projectile and fall damage is in is_fall, so is() with
     * those tags gives false in this stub where vanilla gives true.
     */
    public static final DamageType GENERIC = new DamageType("generic");
    public static final DamageType MOB_ATTACK = new DamageType("mob");
    public static final DamageType PLAYER_ATTACK = new DamageType("player");
    public static final DamageType THROWN = new DamageType("thrown");
    public static final DamageType MOB_PROJECTILE = new DamageType("mob_projectile");
    public static final DamageType ARROW = new DamageType("arrow");
    public static final DamageType EXPLOSION = new DamageType("explosion", Set.of(DamageTypeTags.IS_EXPLOSION));
    public static final DamageType PLAYER_EXPLOSION = new DamageType("explosion.player", Set.of(DamageTypeTags.IS_EXPLOSION));
    public static final DamageType FALL = new DamageType("fall");
    public static final DamageType IN_FIRE = new DamageType("inFire", Set.of(DamageTypeTags.IS_FIRE));

    public DamageSource generic() {
        return new DamageSource(GENERIC);
    }

    public DamageSource fall() {
        return new DamageSource(FALL);
    }

    public DamageSource inFire() {
        return new DamageSource(IN_FIRE);
    }

    public DamageSource mobAttack(LivingEntity mob) {
        return new DamageSource(MOB_ATTACK, mob);
    }

    public DamageSource playerAttack(net.minecraft.world.entity.player.Player player) {
        return new DamageSource(PLAYER_ATTACK, player);
    }

    public DamageSource thrown(Entity projectile, @Nullable Entity thrower) {
        return new DamageSource(THROWN, projectile, thrower);
    }

    public DamageSource mobProjectile(Entity projectile, @Nullable LivingEntity thrower) {
        return new DamageSource(MOB_PROJECTILE, projectile, thrower);
    }

    public DamageSource arrow(Entity arrow, @Nullable Entity owner) {
        return new DamageSource(ARROW, arrow, owner);
    }

    /** An explosion caused by {@code source}, blamed on {@code attacker}. */
    public DamageSource explosion(@Nullable Entity source, @Nullable Entity attacker) {
        boolean byPlayer = attacker instanceof net.minecraft.world.entity.player.Player;
        return new DamageSource(byPlayer ? PLAYER_EXPLOSION : EXPLOSION, source, attacker);
    }
}
