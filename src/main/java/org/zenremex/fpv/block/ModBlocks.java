/*
 * Declares the mod's blocks in deferred registers under the "fpv" namespace and pairs most of them
 * with a plain block item. Each station field goes through register, which adds the block factory
 * to BLOCKS and then a simple item for the resulting holder to BLOCK_ITEMS. PARTS_PILE is added to
 * BLOCKS directly, so this class creates no item for it. Several blocks derive their light level
 * from a boolean state property of their own block class.
 */
package org.zenremex.fpv.block;

import java.util.function.Function;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.zenremex.fpv.assembly.AssemblyStationBlock;

public class ModBlocks {
    /**
     * Static fields initialize in textual order, so both registers must stay declared above every
     * holder field; moved below, register would dereference a null register during class
     * initialization.
     */
    public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("fpv");
    public static final DeferredRegister.Items BLOCK_ITEMS = DeferredRegister.createItems("fpv");

    /**
     * Each factory receives fresh Properties and chains settings onto it;
     * requiresCorrectToolForDrops means mining without a suitable tool yields no drop, and
     * noOcclusion stops neighbouring faces from being culled against these non-full models.
     */
    public static final DeferredHolder<Block, Block> CONTROL_STATION = register(
            "control_station",
            props -> new ControlStationBlock(props
                    .mapColor(MapColor.METAL)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * Same settings as the control station except a red map colour.
     */
    public static final DeferredHolder<Block, Block> KAMIKAZE_STATION = register(
            "kamikaze_station",
            props -> new KamikazeStationBlock(props
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * Wood colour and wood sounds, but still needs a correct tool to drop.
     */
    public static final DeferredHolder<Block, Block> ASSEMBLY_STATION = register(
            "assembly_station",
            props -> new AssemblyStationBlock(props
                    .mapColor(MapColor.WOOD)
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    public static final DeferredHolder<Block, Block> RACE_START = register(
            "race_start",
            props -> new RaceStartBlock(props
                    .mapColor(MapColor.COLOR_GREEN)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    public static final DeferredHolder<Block, Block> RACE_FINISH = register(
            "race_finish",
            props -> new RaceFinishBlock(props
                    .mapColor(MapColor.COLOR_RED)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    public static final DeferredHolder<Block, Block> RACE_GATE = register(
            "race_gate",
            props -> new RaceGateBlock(props
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * Light is computed per state: 7 while CHARGING is true, otherwise 0. The lambda reads
     * CHARGING, so ChargingStationBlock's state definition must include that property or getValue
     * throws.
     */
    public static final DeferredHolder<Block, Block> CHARGING_STATION = register(
            "charging_station",
            props -> new ChargingStationBlock(props
                    .mapColor(MapColor.COLOR_LIGHT_BLUE)
                    .strength(2.5F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(ChargingStationBlock.CHARGING) ? 7 : 0)));

    /**
     * Strength 4.0 makes the nest harder to break than the 2.5 stations.
     */
    public static final DeferredHolder<Block, Block> DRONE_NEST = register(
            "drone_nest",
            props -> new DroneNestBlock(props
                    .mapColor(MapColor.COLOR_BLACK)
                    .strength(4.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * Emits light 8 while DETECTED is true, 0 otherwise; DroneDetectorBlock must declare DETECTED
     * in its states.
     */
    public static final DeferredHolder<Block, Block> DRONE_DETECTOR = register(
            "drone_detector",
            props -> new DroneDetectorBlock(props
                    .mapColor(MapColor.METAL)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(DroneDetectorBlock.DETECTED) ? 8 : 0)));

    /**
     * Emits light 5 while POWERED is true, 0 otherwise; DroneJammerBlock must declare POWERED in
     * its states.
     */
    public static final DeferredHolder<Block, Block> DRONE_JAMMER = register(
            "drone_jammer",
            props -> new DroneJammerBlock(props
                    .mapColor(MapColor.COLOR_PURPLE)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()
                    .lightLevel(state -> state.getValue(DroneJammerBlock.POWERED) ? 5 : 0)));

    public static final DeferredHolder<Block, Block> GUARD_STATION = register(
            "guard_station",
            props -> new GuardStationBlock(props
                    .mapColor(MapColor.COLOR_LIGHT_GRAY)
                    .strength(3.0F)
                    .sound(SoundType.METAL)
                    .requiresCorrectToolForDrops()
                    .noOcclusion()));

    /**
     * Registered without register, so no block item exists for it here. The holder keeps the
     * concrete PartsPileBlock type so callers can reach its own methods without a cast.
     */
    public static final DeferredHolder<Block, PartsPileBlock> PARTS_PILE = BLOCKS.registerBlock(
            "parts_pile",
            props -> new PartsPileBlock(props
                    .mapColor(MapColor.METAL)
                    .strength(0.2F)
                    .sound(SoundType.METAL)
                    .noOcclusion()
                    .dynamicShape()
                    .instabreak()));

    /**
     * Generic over T so each holder keeps the exact block subtype the factory returns.
     */
    private static <T extends Block> DeferredHolder<Block, T> register(
            String name, Function<BlockBehaviour.Properties, T> block) {
        DeferredBlock<T> b = BLOCKS.registerBlock(name, block);
        // The item shares the block's name and refers to the holder, so it resolves the block only
        // when the registry is populated.
        BLOCK_ITEMS.registerSimpleBlockItem(b);
        // DeferredBlock is returned as its DeferredHolder supertype.
        return b;
    }
}
