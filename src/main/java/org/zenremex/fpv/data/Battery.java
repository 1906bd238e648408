/*
 * Models a drone battery pack whose charge in mAh drains each tick by a current that rises with
 * throttle and load. Voltage is recomputed as a straight line from 0 at empty to 4.2 at full.
 * setEnduranceProfile tunes the drain. tick, charge, save and load all work on the same capacity,
 * currentCapacity and voltage fields.
 */
package org.zenremex.fpv.data;

import net.minecraft.nbt.CompoundTag;

public class Battery {
    private static final float PEAK_TO_HOVER = 4.5f;
    private float capacity; // in mAh
    private float currentCapacity;
    private float voltage;
    private float currentDraw;
    private float dischargeRate;

    /**
     * Minutes a full pack lasts when tick runs at hover throttle with load 1. setEnduranceProfile
     * keeps it at 0.5 or more.
     */
    private float enduranceMinutes = 8.0f;
    private float hoverThrottle = 0.35f;

    public Battery(float capacity, float voltage) {
        this.capacity = capacity;
        this.currentCapacity = capacity;
        this.voltage = voltage;
        this.currentDraw = 0;
    }

    public void setEnduranceProfile(float minutes, float hoverStick) {
        this.enduranceMinutes = Math.max(0.5f, minutes);
        this.hoverThrottle = Math.max(0.08f, Math.min(0.95f, hoverStick));
    }

    public float getEnduranceMinutes() {
        return enduranceMinutes;
    }

    /**
     * Called once per game tick, since the drain divides by 20 ticks per second. With the default
     * 0.35 hover throttle, peak is min(4.5, 8.16) = 4.5 and the exponent is ln 4.5 / -ln 0.35,
     * about 1.43. That makes relative 0.12 at zero throttle, 1.0 at 0.35 and about 4.08 at full
     * throttle.
     */
    public void tick(float throttle, float loadMultiplier) {
        float capacityAh = Math.max(0.001f, capacity / 1000.0f);
        float clampedThrottle = Math.max(0f, Math.min(1f, throttle));
        float clampedLoad = Math.max(0.1f, Math.min(2.0f, loadMultiplier));

        // Draw follows a power curve that equals the hover draw at hover throttle
        // and reaches at most PEAK_TO_HOVER times that at full throttle.
        float peak = Math.min(PEAK_TO_HOVER, 1.0f / (hoverThrottle * hoverThrottle));
        float exponent = (float)(Math.log(Math.max(1.01f, peak)) / -Math.log(hoverThrottle));
        float relative = 0.12f + 0.88f * (float)Math.pow(clampedThrottle / hoverThrottle, exponent);
        // Amps: a 650 mAh pack with 8 minutes endurance draws 0.65 * 7.5 = 4.875 A at hover and
        // load 1.
        currentDraw = capacityAh * (60.0f / enduranceMinutes) * relative * clampedLoad;

        // Converts amps to mAh per tick: 4.875 * 1000 / 3600 / 20 is about 0.0677 mAh, and 9600
        // ticks (8 minutes) of that use up the whole 650 mAh.
        currentCapacity -= currentDraw * 1000.0f / 3600.0f / 20.0f;

        if (currentCapacity < 0) currentCapacity = 0;

        if (capacity > 0) {
            float fraction = currentCapacity / capacity;
            voltage = 4.2f * fraction;
        }
    }

    public void charge(float fraction) {
        // fraction is a share of capacity, so 0.25 adds a quarter of the pack. The result stays
        // within 0..capacity.
        currentCapacity = Math.max(0f, Math.min(capacity, currentCapacity + capacity * fraction));
        if (capacity > 0) {
            float soc = currentCapacity / capacity;
            voltage = 4.2f * soc;
        }
    }

    public boolean isEmpty() {
        return currentCapacity <= 0;
    }

    public float getPercentRemaining() {
        return capacity > 0 ? currentCapacity / capacity : 0;
    }

    public float getVoltage() {
        return voltage;
    }

    public float getCurrentDraw() {
        return currentDraw;
    }

    public float getCapacity() {
        return capacity;
    }

    public void save(CompoundTag tag) {
        tag.putFloat("capacity", capacity);
        tag.putFloat("currentCapacity", currentCapacity);
        tag.putFloat("voltage", voltage);
        tag.putFloat("currentDraw", currentDraw);
        tag.putFloat("dischargeRate", dischargeRate);
    }

    public void load(CompoundTag tag) {
        // A missing or non-positive capacity keeps the constructor value. It must be read before
        // currentCapacity, which is clamped to it.
        if (tag.contains("capacity") && tag.getFloatOr("capacity", 0f) > 0f) {
            this.capacity = tag.getFloatOr("capacity", 0f);
        }
        if (tag.contains("currentCapacity")) {
            this.currentCapacity = Math.max(0f, Math.min(this.capacity, tag.getFloatOr("currentCapacity", 0f)));
        }
        if (tag.contains("voltage")) {
            this.voltage = tag.getFloatOr("voltage", 0f);
        }
        if (tag.contains("currentDraw")) {
            this.currentDraw = tag.getFloatOr("currentDraw", 0f);
        }
        if (tag.contains("dischargeRate")) {
            this.dischargeRate = tag.getFloatOr("dischargeRate", 0f);
        }
    }
}
