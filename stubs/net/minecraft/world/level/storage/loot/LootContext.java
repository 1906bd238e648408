// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;

import org.jetbrains.annotations.Nullable;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** A roll's parameters and its random source (the level's). */
public final class LootContext {
    private final LootParams params;
    private final RandomSource random;

    private LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public RandomSource getRandom() {
        return random;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    @Nullable
    public <T> T getParameter(LootContextParam<T> param) {
        return params.getParameter(param);
    }

    /** Makes the context; a random sequence id is accepted but the level's random is used. */
    public static final class Builder {
        private final LootParams params;

        public Builder(LootParams params) {
            this.params = params;
        }

        public LootContext create(Optional<Identifier> randomSequence) {
            return new LootContext(params, params.getLevel().getRandom());
        }
    }
}
