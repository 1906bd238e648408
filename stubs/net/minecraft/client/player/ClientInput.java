// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.client.player;

import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

/** This tick's movement input: the held movement keys and the analog move vector. */
public class ClientInput {
    public Input keyPresses = Input.EMPTY;
    public Vec2 moveVector = Vec2.ZERO;
}
