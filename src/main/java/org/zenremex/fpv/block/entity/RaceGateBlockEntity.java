/*
 * Stores one race gate's size, color, orientation, offset and route links, and derives from them
 * the direction of the opening, the gate center in the world and a render box. Every setter clamps
 * or normalizes its input and then calls sync, which marks the entity changed and, on the server,
 * sends a block update. getUpdateTag reuses the saved fields, so clients get the same values
 * saveAdditional writes. loadAdditional keeps the current value for any absent key, except that
 * RouteIndex falls back to 0 and a missing route position becomes null.
 */
package org.zenremex.fpv.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class RaceGateBlockEntity extends BlockEntity {

	/**
	 * cycleColor steps through these colors in order and wraps from the last entry back to the
	 * first.
	 */
	public static final int[] PALETTE = {
			0xFFFF3030, // red
			0xFFFF9020, // orange
			0xFFFFE030, // yellow
			0xFF40E040, // green
			0xFF30C0FF, // light blue
			0xFF4060FF, // blue
			0xFFC040FF, // purple
			0xFFFFFFFF, // white
	};

	private int size = 6;            // blocks, 2..15
	private int color = PALETTE[0];  // ARGB
	/**
	 * Degrees. The setters keep it in 0..359 through floorMod, so adjustYaw(20) from 350 gives 10
	 * and adjustYaw(-10) from 0 gives 350.
	 */
	private int yaw = 0;
	/**
	 * Degrees above the horizon; adjustPitch clamps it to -90..90.
	 */
	private int pitch = 0;
	/**
	 * setOffset keeps it within 0..12.
	 */
	private int offset = 0;          // blocks ahead along normal
	private int routeIndex = 0;
	/**
	 * Positions of the neighboring gates on the route. A null value means no link, and it is then
	 * left out of the saved data.
	 */
	private @Nullable BlockPos prevRoutePos;
	private @Nullable BlockPos nextRoutePos;

	public RaceGateBlockEntity(BlockPos pos, BlockState state) {
		super(ModBlockEntities.RACE_GATE.get(), pos, state);
	}

	public int getSize() {
		return size;
	}

	public int getColor() {
		return color;
	}

	public int getYaw() {
		return yaw;
	}

	public int getPitch() {
		return pitch;
	}

	public int getOffset() {
		return offset;
	}

	public int getRouteIndex() {
		return routeIndex;
	}

	public @Nullable BlockPos getPrevRoutePos() {
		return prevRoutePos;
	}

	public @Nullable BlockPos getNextRoutePos() {
		return nextRoutePos;
	}

	/**
	 * Clamps size to 2..15 and normalizes yaw. Resetting pitch and offset makes the opening face
	 * horizontally, centered over the block. Color and route fields are left unchanged.
	 */
	public void configureGenerated(int generatedSize, int generatedYaw) {
		size = Math.max(2, Math.min(15, generatedSize));
		yaw = Math.floorMod(generatedYaw, 360);
		pitch = 0;
		offset = 0;
		sync();
	}

	public void setSize(int s) {
		size = Math.max(2, Math.min(15, s));
		sync();
	}

	public void cycleColor() {
		// If the current color is not in PALETTE, idx stays 0, so the color moves to the second
		// entry rather than the first.
		int idx = 0;
		for (int i = 0; i < PALETTE.length; i++) {
			if (PALETTE[i] == color) {
				idx = i;
				break;
			}
		}
		color = PALETTE[(idx + 1) % PALETTE.length];
		sync();
	}

	public void adjustYaw(int d) {
		yaw = Math.floorMod(yaw + d, 360);
		sync();
	}

	public void adjustPitch(int d) {
		pitch = Math.max(-90, Math.min(90, pitch + d));
		sync();
	}

	public void flipNormal() {
		// Adding 180 to yaw and negating pitch exactly reverses normal(). For example, yaw 90 and
		// pitch 30 become yaw 270 and pitch -30.
		yaw = Math.floorMod(yaw + 180, 360);
		pitch = -pitch;
		sync();
	}

	public void setOffset(int o) {
		offset = Math.max(0, Math.min(12, o));
		sync();
	}

	public void setRouteIndex(int i) {
		routeIndex = Math.max(0, i);
		sync();
	}

	public void setPrevRoutePos(BlockPos pos) {
		prevRoutePos = pos;
		sync();
	}

	public void clearPrevRoutePos() {
		prevRoutePos = null;
		sync();
	}

	public void setNextRoutePos(BlockPos pos) {
		nextRoutePos = pos;
		sync();
	}

	public void clearNextRoutePos() {
		nextRoutePos = null;
		sync();
	}

	public void initOrientationFromFacing(Direction face) {
		Vector3f n = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
		// Clamping n.y keeps asin within its domain. UP, n = (0,1,0), gives pitch 90. EAST, n =
		// (1,0,0), gives atan2(-1,0) = -90, stored as 270, and normal() at yaw 270 returns (1,0,0)
		// again.
		pitch = Math.round((float) Math.toDegrees(Math.asin(Math.max(-1f, Math.min(1f, n.y)))));
		yaw = Math.round((float) Math.toDegrees(Math.atan2(-n.x, n.z)));
		yaw = Math.floorMod(yaw, 360);
		sync();
	}

	/**
	 * Unit vector of the gate opening; points along +Z when yaw = pitch = 0.
	 */
	public Vector3f normal() {
		float y = (float) Math.toRadians(yaw);
		float p = (float) Math.toRadians(pitch);
		float horiz = (float) Math.cos(p);
		return new Vector3f((float) (-Math.sin(y) * horiz), (float) Math.sin(p), (float) (Math.cos(y) * horiz));
	}

	/**
	 * World-space gate center: block top-center raised by half the gate size,
	 * plus the offset along the normal.
	 */
	public Vec3 center() {
		Vector3f n = normal();
		// size / 2.0 keeps half sizes fractional. Size 5 with offset 0 puts the center 3.5 blocks
		// above the block's own y.
		return new Vec3(worldPosition.getX() + 0.5 + n.x * offset, worldPosition.getY() + 1.0 + size / 2.0 + n.y * offset, worldPosition.getZ() + 0.5 + n.z * offset);
	}

	public AABB getRenderBoundingBox() {
		return renderBoundingBox();
	}

	public AABB renderBoundingBox() {
		Vec3 c = center();
		// A cube around the center that covers the frame and the offset, with a 2-block margin.
		// Size 6 with offset 0 gives a reach of 6.5.
		double frameReach = size * 0.75 + Math.abs(offset) + 2.0;
		AABB box = new AABB(c.x - frameReach, c.y - frameReach, c.z - frameReach, c.x + frameReach, c.y + frameReach, c.z + frameReach);
		// Merging in each linked position, inflated by 2, makes the box cover those neighbors as
		// well.
		if (prevRoutePos != null) box = box.minmax(new AABB(prevRoutePos).inflate(2));
		if (nextRoutePos != null) box = box.minmax(new AABB(nextRoutePos).inflate(2));
		return box;
	}

	private void sync() {
		this.setChanged();
		// Only the server sends the update. UPDATE_ALL both notifies neighbors and sends the change to
		// clients.
		if (level != null && !level.isClientSide()) {
			level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_ALL);
		}
	}

	@Override
	protected void loadAdditional(ValueInput input) {
		super.loadAdditional(input);
		size = input.getIntOr("Size", size);
		color = input.getIntOr("Color", color);
		yaw = input.getIntOr("Yaw", yaw);
		pitch = input.getIntOr("Pitch", pitch);
		offset = input.getIntOr("Offset", offset);
		// Unlike the other fields, a missing RouteIndex resets to 0 instead of keeping the current
		// value.
		routeIndex = input.getIntOr("RouteIndex", 0);
		prevRoutePos = input.getLong("PrevRoutePos").map(BlockPos::of).orElse(null);
		nextRoutePos = input.getLong("NextRoutePos").map(BlockPos::of).orElse(null);
	}

	@Override
	protected void saveAdditional(ValueOutput output) {
		super.saveAdditional(output);
		output.putInt("Size", size);
		output.putInt("Color", color);
		output.putInt("Yaw", yaw);
		output.putInt("Pitch", pitch);
		output.putInt("Offset", offset);
		output.putInt("RouteIndex", routeIndex);
		// Null links are not written, and loadAdditional reads their absence back as null.
		if (prevRoutePos != null) output.putLong("PrevRoutePos", prevRoutePos.asLong());
		if (nextRoutePos != null) output.putLong("NextRoutePos", nextRoutePos.asLong());
	}

	@Override
	public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
		// The client receives exactly the fields saveAdditional writes, so its copy mirrors the
		// saved state.
		return saveWithoutMetadata(registries);
	}

	@Override
	public ClientboundBlockEntityDataPacket getUpdatePacket() {
		return ClientboundBlockEntityDataPacket.create(this);
	}
}
