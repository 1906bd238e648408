package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * Heavy loitering airframe: the slowest drone of the line, with the largest payload capacity (16 kg).
 * Drops the {@code plane_loiter} item.
 */
public class LoiterPlaneEntity extends KamikazeWingEntity {

    /**
     * The kamikaze values are set first in super(), then replaced here. dryMass is not set by
     * KamikazeWingEntity, so this overrides the plane default.
     */
    public LoiterPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Slowest and heaviest of the line, with a high lift coefficient to haul a large warhead.
        maxSpeedBt   = 1.7f;
        maxThrust    = 300f;
        stallSpeed   = 3.4f;
        liftCoeff    = 1.1f;
        maxLiftAccel = 12.753f;
        // Heavy airframe: more unladen mass.
        dryMass      = 42f;
    }

    @Override protected WarheadType defaultWarhead()      { return WarheadType.HEAVY; }
    /**
     * This is four times the kamikaze's 4 kg.
     */
    @Override public float warheadCapacityKg()             { return 16f; }
    @Override protected Item getDropItem()                 { return ModItems.PLANE_LOITER.get(); }
}
