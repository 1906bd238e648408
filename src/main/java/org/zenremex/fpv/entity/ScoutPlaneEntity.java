/*
 * Fixed-wing plane entity that sets faster, lighter flight parameters in its constructor, gates
 * dive strikes behind a 200-tick game-time cooldown, and names the scout plane item as its drop.
 */
package org.zenremex.fpv.entity;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * 侦察机:速度快、失速速度低、升力上限高的固定翼。
 */
public class ScoutPlaneEntity extends PlaneEntity {

    public ScoutPlaneEntity(EntityType<?> type, Level level) {
        super(type, level);
        this.maxSpeedBt     = 2.0f;    // 快
        this.maxThrust      = 220.0f;
        this.stallSpeed     = 3.0f;
        this.liftCoeff      = 1.2f;
        this.maxLiftAccel   = 15.696001f;   // 轻,升限高
    }

    private long nextStrikeGameTime;

    /** 尝试开始俯冲打击; 200 tick 冷却内返回 false。 */
    public boolean tryStartStrike() {
        long now = level().getGameTime();
        // The field starts at 0, so the first call succeeds; a success at game time 1000 blocks
        // further strikes until 1200.
        if (now < nextStrikeGameTime) return false;
        nextStrikeGameTime = now + 200L;
        return true;
    }

    @Override
    protected net.minecraft.world.item.Item getDropItem() {
        return org.zenremex.fpv.item.ModItems.PLANE_SCOUT.get();
    }
}
