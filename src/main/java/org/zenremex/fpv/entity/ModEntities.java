/*
 * Builds the mod's entity types lazily through one deferred register in the "fpv" namespace, with
 * one holder per type. Each supplier passed to register runs only when that register processes the
 * entity-type registry, so calling get() on a holder before then fails, and the register must be
 * attached to the mod event bus for this to happen. Each builder sets the constructor reference,
 * the spawn category, the hitbox width and height in blocks, and the client tracking range in
 * chunks; some also set an update interval in ticks. Player craft and projectiles use MISC, NPC
 * drones use MONSTER and the village drone uses CREATURE, and this split matches which types get
 * attributes in ModEntityAttributes.
 */
package org.zenremex.fpv.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zenremex.fpv.assembly.ModularDroneEntity;
import org.zenremex.fpv.assembly.ModularPlaneEntity;

/**
 * Registers the mod's drone, plane, NPC drone and projectile entity types.
 */
public class ModEntities {

    /**
     * Every holder below registers through this single register, so hooking up this one object
     * covers them all. Its namespace string must stay equal to the one used in key().
     */
    public static final DeferredRegister<EntityType<?>> ENTITIES =
            DeferredRegister.create(Registries.ENTITY_TYPE, "fpv");

    /**
     * Builds the registry key that EntityType.Builder.build() stamps onto the type; for example,
     * "cinewhoop" becomes fpv:cinewhoop. The name passed here must match the name given to
     * ENTITIES.register for the same entry, because both identify that one registry entry.
     */
    private static ResourceKey<EntityType<?>> key(String name) {
        return ResourceKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("fpv", name));
    }

    /**
     * The tracking range is counted in chunks, so 64 here is 1024 blocks; most craft below reuse
     * this value.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CinewhoopDroneEntity>> CINEWHOOP =
            ENTITIES.register("cinewhoop", () -> EntityType.Builder
                    .<CinewhoopDroneEntity>of(CinewhoopDroneEntity::new, MobCategory.MISC)
                    .sized(0.6f, 0.3f)
                    .clientTrackingRange(64)
                    .build(key("cinewhoop")));

    /**
     * The 0.8 by 0.4 hitbox recurs for the remote racing, modular, kamikaze, rocket and jammer
     * drones. Each builder is independent, so changing one size leaves the others as they are.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<RacingDroneEntity>> RACING =
            ENTITIES.register("racing_drone", () -> EntityType.Builder
                    .<RacingDroneEntity>of(RacingDroneEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.4f)
                    .clientTrackingRange(64)
                    .build(key("racing_drone")));

    /**
     * This is the smallest craft hitbox here, 0.4 by 0.2 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<TinyWhoopDroneEntity>> TINY_WHOOP =
            ENTITIES.register("tiny_whoop", () -> EntityType.Builder
                    .<TinyWhoopDroneEntity>of(TinyWhoopDroneEntity::new, MobCategory.MISC)
                    .sized(0.4f, 0.2f)
                    .clientTrackingRange(64)
                    .build(key("tiny_whoop")));

    public static final DeferredHolder<EntityType<?>, EntityType<RemoteRacingDroneEntity>> REMOTE_RACING =
            ENTITIES.register("remote_racing_drone", () -> EntityType.Builder
                    .<RemoteRacingDroneEntity>of(RemoteRacingDroneEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.4f)
                    .clientTrackingRange(64)
                    .build(key("remote_racing_drone")));

    public static final DeferredHolder<EntityType<?>, EntityType<ModularDroneEntity>> MODULAR =
            ENTITIES.register("modular_drone", () -> EntityType.Builder
                    .<ModularDroneEntity>of(ModularDroneEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.4f)
                    .clientTrackingRange(64)
                    .build(key("modular_drone")));

    /**
     * Ten chunks, or 160 blocks, is the smallest tracking range in this class, so clients stop
     * receiving this type much sooner than the craft around it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<OperatorDummyEntity>> OPERATOR_DUMMY =
            ENTITIES.register("operator_dummy", () -> EntityType.Builder
                    .<OperatorDummyEntity>of(OperatorDummyEntity::new, MobCategory.MISC)
                    .sized(0.6f, 1.3f)
                    .clientTrackingRange(10)
                    .build(key("operator_dummy")));

    /**
     * updateInterval(1) sends position and motion every tick instead of at the builder's default
     * interval. The kamikaze wing, loiter, long-range and interceptor planes also pair a large
     * tracking range with interval 1, while the two projectiles use 128 chunks with interval 2 or
     * 1.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KamikazeDroneEntity>> KAMIKAZE =
            ENTITIES.register("kamikaze_drone", () -> EntityType.Builder
                    .<KamikazeDroneEntity>of(KamikazeDroneEntity::new, MobCategory.MISC)
                    .sized(0.8f, 0.4f)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .build(key("kamikaze_drone")));

    /**
     * Planes use this 1.4 by 0.6 hitbox except the glider, cargo, carrier, loiter, long-range and
     * interceptor planes, which set their own sizes below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<PlaneEntity>> PLANE =
            ENTITIES.register("plane", () -> EntityType.Builder
                    .<PlaneEntity>of(PlaneEntity::new, MobCategory.MISC)
                    .sized(1.4f, 0.6f)
                    .clientTrackingRange(64)
                    .build(key("plane")));

    public static final DeferredHolder<EntityType<?>, EntityType<ModularPlaneEntity>> MODULAR_PLANE =
            ENTITIES.register("modular_plane", () -> EntityType.Builder
                    .<ModularPlaneEntity>of(ModularPlaneEntity::new, MobCategory.MISC)
                    .sized(1.4f, 0.6f)
                    .clientTrackingRange(96)
                    .build(key("modular_plane")));

    public static final DeferredHolder<EntityType<?>, EntityType<ScoutPlaneEntity>> PLANE_SCOUT =
            ENTITIES.register("plane_scout", () -> EntityType.Builder
                    .<ScoutPlaneEntity>of(ScoutPlaneEntity::new, MobCategory.MISC)
                    .sized(1.4f, 0.6f)
                    .clientTrackingRange(64)
                    .build(key("plane_scout")));

    /**
     * 1024 chunks is 16384 blocks, the largest tracking range here; the loiter and long-range
     * planes share it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<KamikazeWingEntity>> PLANE_KAMIKAZE =
            ENTITIES.register("plane_kamikaze", () -> EntityType.Builder
                    .<KamikazeWingEntity>of(KamikazeWingEntity::new, MobCategory.MISC)
                    .sized(1.4f, 0.6f)
                    .clientTrackingRange(1024)
                    .updateInterval(1)
                    .build(key("plane_kamikaze")));

    public static final DeferredHolder<EntityType<?>, EntityType<DeltaPlaneEntity>> PLANE_DELTA =
            ENTITIES.register("plane_delta", () -> EntityType.Builder
                    .<DeltaPlaneEntity>of(DeltaPlaneEntity::new, MobCategory.MISC)
                    .sized(1.4f, 0.6f)
                    .clientTrackingRange(64)
                    .build(key("plane_delta")));

    public static final DeferredHolder<EntityType<?>, EntityType<GliderPlaneEntity>> PLANE_GLIDER =
            ENTITIES.register("plane_glider", () -> EntityType.Builder
                    .<GliderPlaneEntity>of(GliderPlaneEntity::new, MobCategory.MISC)
                    .sized(1.6f, 0.6f)
                    .clientTrackingRange(64)
                    .build(key("plane_glider")));

    public static final DeferredHolder<EntityType<?>, EntityType<CargoPlaneEntity>> PLANE_CARGO =
            ENTITIES.register("plane_cargo", () -> EntityType.Builder
                    .<CargoPlaneEntity>of(CargoPlaneEntity::new, MobCategory.MISC)
                    .sized(1.6f, 0.7f)
                    .clientTrackingRange(64)
                    .build(key("plane_cargo")));

    /**
     * This is the largest hitbox in the class, 2.2 by 0.9 blocks.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<CarrierPlaneEntity>> PLANE_CARRIER =
            ENTITIES.register("plane_carrier", () -> EntityType.Builder
                    .<CarrierPlaneEntity>of(CarrierPlaneEntity::new, MobCategory.MISC)
                    .sized(2.2f, 0.9f)
                    .clientTrackingRange(96)
                    .build(key("plane_carrier")));

    public static final DeferredHolder<EntityType<?>, EntityType<LoiterPlaneEntity>> PLANE_LOITER =
            ENTITIES.register("plane_loiter", () -> EntityType.Builder
                    .<LoiterPlaneEntity>of(LoiterPlaneEntity::new, MobCategory.MISC)
                    .sized(1.6f, 0.7f)
                    .clientTrackingRange(1024)
                    .updateInterval(1)
                    .build(key("plane_loiter")));

    public static final DeferredHolder<EntityType<?>, EntityType<LongRangePlaneEntity>> PLANE_LONGRANGE =
            ENTITIES.register("plane_longrange", () -> EntityType.Builder
                    .<LongRangePlaneEntity>of(LongRangePlaneEntity::new, MobCategory.MISC)
                    .sized(2.0f, 0.7f)
                    .clientTrackingRange(1024)
                    .updateInterval(1)
                    .build(key("plane_longrange")));

    public static final DeferredHolder<EntityType<?>, EntityType<InterceptorPlaneEntity>> PLANE_INTERCEPTOR =
            ENTITIES.register("plane_interceptor", () -> EntityType.Builder
                    .<InterceptorPlaneEntity>of(InterceptorPlaneEntity::new, MobCategory.MISC)
                    .sized(1.2f, 0.5f)
                    .clientTrackingRange(512)
                    .updateInterval(1)
                    .build(key("plane_interceptor")));

    /**
     * The MONSTER category makes this type count toward the hostile mob cap. Its attributes are
     * supplied in ModEntityAttributes, and its spawn rule is set in ModSpawnPlacements.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<HostileDroneEntity>> HOSTILE_DRONE =
            ENTITIES.register("hostile_drone", () -> EntityType.Builder
                    .<HostileDroneEntity>of(HostileDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.7f, 0.35f)
                    .clientTrackingRange(64)
                    .build(key("hostile_drone")));

    public static final DeferredHolder<EntityType<?>, EntityType<PatrolDroneEntity>> PATROL_DRONE =
            ENTITIES.register("patrol_drone", () -> EntityType.Builder
                    .<PatrolDroneEntity>of(PatrolDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.7f, 0.35f)
                    .clientTrackingRange(64)
                    .build(key("patrol_drone")));

    /**
     * CREATURE rather than MONSTER keeps this type out of the hostile group, but as a mob type it
     * still gets attributes in ModEntityAttributes. ModSpawnPlacements registers no placement rule
     * for it.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<VillageDroneEntity>> VILLAGE_DRONE =
            ENTITIES.register("village_drone", () -> EntityType.Builder
                    .<VillageDroneEntity>of(VillageDroneEntity::new, MobCategory.CREATURE)
                    .sized(0.7f, 0.35f)
                    .clientTrackingRange(64)
                    .build(key("village_drone")));

    /**
     * updateInterval(2) sends movement every other tick, half the rate used by the mini rocket
     * below.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<DropChargeEntity>> DROP_CHARGE =
            ENTITIES.register("drop_charge", () -> EntityType.Builder
                    .<DropChargeEntity>of(DropChargeEntity::new, MobCategory.MISC)
                    .sized(0.3f, 0.3f)
                    .clientTrackingRange(128)
                    .updateInterval(2)
                    .build(key("drop_charge")));

    public static final DeferredHolder<EntityType<?>, EntityType<MiniRocketEntity>> MINI_ROCKET =
            ENTITIES.register("mini_rocket", () -> EntityType.Builder
                    .<MiniRocketEntity>of(MiniRocketEntity::new, MobCategory.MISC)
                    .sized(0.25f, 0.25f)
                    .clientTrackingRange(128)
                    .updateInterval(1)
                    .build(key("mini_rocket")));

    /**
     * This NPC type is separate from the interceptor plane above: it is a MONSTER-category mob
     * that takes its spawn rule from ModSpawnPlacements and its attributes from
     * ModEntityAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<InterceptorDroneEntity>> INTERCEPTOR_DRONE =
            ENTITIES.register("interceptor_drone", () -> EntityType.Builder
                    .<InterceptorDroneEntity>of(InterceptorDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.7f, 0.35f)
                    .clientTrackingRange(64)
                    .build(key("interceptor_drone")));

    /**
     * This is the largest NPC drone hitbox, 1.0 by 0.45 blocks. Its 96-chunk tracking range is
     * shared by the rocket, scout and jammer drones.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<BomberDroneEntity>> BOMBER_DRONE =
            ENTITIES.register("bomber_drone", () -> EntityType.Builder
                    .<BomberDroneEntity>of(BomberDroneEntity::new, MobCategory.MONSTER)
                    .sized(1.0f, 0.45f)
                    .clientTrackingRange(96)
                    .build(key("bomber_drone")));

    public static final DeferredHolder<EntityType<?>, EntityType<RocketDroneEntity>> ROCKET_DRONE =
            ENTITIES.register("rocket_drone", () -> EntityType.Builder
                    .<RocketDroneEntity>of(RocketDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 0.4f)
                    .clientTrackingRange(96)
                    .build(key("rocket_drone")));

    public static final DeferredHolder<EntityType<?>, EntityType<ScoutDroneEntity>> SCOUT_DRONE =
            ENTITIES.register("scout_drone", () -> EntityType.Builder
                    .<ScoutDroneEntity>of(ScoutDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.6f, 0.3f)
                    .clientTrackingRange(96)
                    .build(key("scout_drone")));

    /**
     * A type added after this one needs a key() name that matches its register name, and a mob
     * type also needs an attribute entry in ModEntityAttributes.
     */
    public static final DeferredHolder<EntityType<?>, EntityType<JammerDroneEntity>> JAMMER_DRONE =
            ENTITIES.register("jammer_drone", () -> EntityType.Builder
                    .<JammerDroneEntity>of(JammerDroneEntity::new, MobCategory.MONSTER)
                    .sized(0.8f, 0.4f)
                    .clientTrackingRange(96)
                    .build(key("jammer_drone")));
}
