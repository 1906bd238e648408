package org.zenremex.fpv;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.fml.loading.StandInLauncher;

/**
 * Starts the mod through the stand-in launcher (once per test run, as the game loads a mod once)
 * and gives each test its own server with the one player standing on a stone floor at the origin.
 */
public final class Host {
    public static final Path CONFIG_DIR = Path.of("target", "test-run", "config");

    private Host() {
    }

    public static StandInLauncher mod() {
        return StandInLauncher.load(CONFIG_DIR);
    }

    public static StandInLauncher.Session start() {
        StandInLauncher.Session session = mod().startServer();
        for (BlockPos pos : BlockPos.betweenClosed(new BlockPos(-8, 63, -8), new BlockPos(8, 63, 8))) {
            session.level().setBlock(pos, Blocks.STONE.defaultBlockState(), 3);
        }
        session.player().setPos(0.5, 64, 0.5);
        return session;
    }
}
