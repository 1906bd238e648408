package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import org.zenremex.fpv.item.ModItems;
import org.zenremex.fpv.warhead.WarheadType;

/**
 * Long-range fixed-wing drone: faster, with far more thrust than a kamikaze, and a larger model.
 * Carries a thermobaric warhead by default. Drops the long-range plane item.
 */
public class LongRangePlaneEntity extends KamikazeWingEntity {

    /**
     * super() sets the kamikaze stats first. These assignments then override them for this
     * airframe.
     */
    public LongRangePlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        // Faster and far more thrust than a kamikaze.
        maxSpeedBt   = 3.0f;
        maxThrust    = 420f;
        stallSpeed   = 4.5f;
        liftCoeff    = 0.55f;
        maxLiftAccel = 14.715f;
        // Heaviest of the line.
        dryMass      = 50f;
    }

    /**
     * The model is drawn at 1.35 times the normal size.
     */
    @Override public float getModelScale()                    { return 1.35f; } // a bigger plane

    @Override protected WarheadType defaultWarhead()      { return WarheadType.THERMOBARIC; }
    /**
     * This is twice the kamikaze's 4 kg and half the loiter plane's 16 kg.
     */
    @Override public float warheadCapacityKg()             { return 8f; }
    @Override protected Item getDropItem()                 { return ModItems.PLANE_LONGRANGE.get(); }
}
