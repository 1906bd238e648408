/*
 * Registers a block entity type for each station and device block under the "fpv" namespace
 * through one shared deferred register, so every type is built only when the registry event runs.
 * Each supplier pairs a block entity constructor with exactly one allowed block from ModBlocks,
 * and reads that block inside the lambda rather than at class load. A DeferredRegister resolves
 * its holders only after it is registered with the mod event bus. Callers then reach a type
 * through the holder's get(), as PartsPileBlockEntity does in its constructor.
 */
package org.zenremex.fpv.block.entity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zenremex.fpv.assembly.AssemblyStationBlockEntity;
import org.zenremex.fpv.block.ModBlocks;

public class ModBlockEntities {
    /**
     * Every holder below registers through this instance, so each id becomes fpv:<name>; renaming
     * one of these strings changes the id that saved block entities are stored under.
     */
    public static final DeferredRegister<BlockEntityType<?>> TYPES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "fpv");

    /**
     * The block array limits which block may host this entity type, and
     * ModBlocks.CONTROL_STATION.get() runs inside the supplier because block holders can't be read
     * before blocks are registered.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ControlStationBlockEntity>> CONTROL_STATION =
        TYPES.register("control_station",
            () -> new BlockEntityType<>(ControlStationBlockEntity::new, new Block[]{ModBlocks.CONTROL_STATION.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<KamikazeStationBlockEntity>> KAMIKAZE_STATION =
        TYPES.register("kamikaze_station",
            () -> new BlockEntityType<>(KamikazeStationBlockEntity::new, new Block[]{ModBlocks.KAMIKAZE_STATION.get()}));

    /**
     * Registered the same way as the others even though its block entity class lives in the
     * assembly package.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AssemblyStationBlockEntity>> ASSEMBLY_STATION =
        TYPES.register("assembly_station",
            () -> new BlockEntityType<>(AssemblyStationBlockEntity::new, new Block[]{ModBlocks.ASSEMBLY_STATION.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RaceStartBlockEntity>> RACE_START =
        TYPES.register("race_start",
            () -> new BlockEntityType<>(RaceStartBlockEntity::new, new Block[]{ModBlocks.RACE_START.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RaceGateBlockEntity>> RACE_GATE =
        TYPES.register("race_gate",
            () -> new BlockEntityType<>(RaceGateBlockEntity::new, new Block[]{ModBlocks.RACE_GATE.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChargingStationBlockEntity>> CHARGING_STATION =
        TYPES.register("charging_station",
            () -> new BlockEntityType<>(ChargingStationBlockEntity::new, new Block[]{ModBlocks.CHARGING_STATION.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DroneNestBlockEntity>> DRONE_NEST =
        TYPES.register("drone_nest",
            () -> new BlockEntityType<>(DroneNestBlockEntity::new, new Block[]{ModBlocks.DRONE_NEST.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DroneDetectorBlockEntity>> DRONE_DETECTOR =
        TYPES.register("drone_detector",
            () -> new BlockEntityType<>(DroneDetectorBlockEntity::new, new Block[]{ModBlocks.DRONE_DETECTOR.get()}));

    /**
     * PartsPileBlockEntity's constructor calls PARTS_PILE.get(), so a pile can only be created
     * after this holder has resolved.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PartsPileBlockEntity>> PARTS_PILE =
        TYPES.register("parts_pile",
            () -> new BlockEntityType<>(PartsPileBlockEntity::new, new Block[]{ModBlocks.PARTS_PILE.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<GuardStationBlockEntity>> GUARD_STATION =
        TYPES.register("guard_station",
            () -> new BlockEntityType<>(GuardStationBlockEntity::new, new Block[]{ModBlocks.GUARD_STATION.get()}));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<DroneJammerBlockEntity>> DRONE_JAMMER =
        TYPES.register("drone_jammer",
            () -> new BlockEntityType<>(DroneJammerBlockEntity::new, new Block[]{ModBlocks.DRONE_JAMMER.get()}));

}
