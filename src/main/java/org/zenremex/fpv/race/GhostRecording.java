/*
 * Holds one recorded lap as seven parallel arrays, one per GhostFrame field, along with the
 * pilot's name, optional id, lap time in ticks and model number. Instances come from of (a frame
 * list), load (NBT) or read (network buffer). Each of these builds fresh arrays, which the private
 * constructor stores as given. frame(i) reassembles a single GhostFrame on demand. NBT keeps the
 * player id, while the network form leaves it out, so network copies always have a null playerId.
 * Both decoders bound the frame count by MAX_FRAMES before allocating.
 */
package org.zenremex.fpv.race;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;

/**
 * An immutable recorded lap: per-frame position, rotation and throttle plus the
 * model flown. Saved to NBT by {@link GhostSavedData} and written to the network
 * for clients.
 *
 * <p>Frames are stored as parallel arrays.
 */
public final class GhostRecording {
    /** Trajectory frames are capped so the save file can't grow unboundedly. */
    public static final int MAX_FRAMES = 120 * 50;

    /**
     * playerId may be null, for network copies or when the NBT has no readable id.
     */
    private final String player;
    private final UUID playerId;
    private final int timeTicks;
    private final int modelType;

    /**
     * All seven arrays share one length, and frameCount reads it from x.
     */
    private final double[] x, y, z;
    private final float[] yaw, pitch, roll, throttle;

    private GhostRecording(String player, UUID playerId, int timeTicks,
                           int modelType, double[] x, double[] y, double[] z,
                           float[] yaw, float[] pitch, float[] roll, float[] throttle) {
        this.player = player;
        this.playerId = playerId;
        this.timeTicks = timeTicks;
        this.modelType = modelType;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        this.roll = roll;
        this.throttle = throttle;
    }

    public static GhostRecording of(String player, UUID playerId, int timeTicks,
                                    int modelType, List<GhostFrame> frames) {
        // Longer lists are truncated: 7000 input frames keep only the first 6000.
        int n = Math.min(frames.size(), MAX_FRAMES);
        double[] x = new double[n], y = new double[n], z = new double[n];
        float[] yaw = new float[n], pitch = new float[n], roll = new float[n], throttle = new float[n];
        for (int i = 0; i < n; i++) {
            GhostFrame f = frames.get(i);
            x[i] = f.x();
            y[i] = f.y();
            z[i] = f.z();
            yaw[i] = f.yaw();
            pitch[i] = f.pitch();
            roll[i] = f.roll();
            throttle[i] = f.throttle();
        }
        return new GhostRecording(player, playerId, timeTicks, modelType, x, y, z, yaw, pitch, roll, throttle);
    }

    public String player() { return player; }
    public UUID playerId() { return playerId; }
    public int timeTicks() { return timeTicks; }
    public int modelType() { return modelType; }
    public int frameCount() { return x.length; }

    /**
     * Builds a new GhostFrame on every call; an index outside 0 to frameCount() - 1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public GhostFrame frame(int i) {
        return new GhostFrame(x[i], y[i], z[i], yaw[i], pitch[i], roll[i], throttle[i]);
    }

    /** True when the other recording has the same time, model, player id and frames. */
    public boolean sameRecording(GhostRecording other) {
        // The display name is not compared, and two network copies both have null ids, so they
        // match on those fields. Arrays.equals compares values bit-wise, so NaN matches NaN but
        // 0.0 and -0.0 differ.
        return other != null
                && timeTicks == other.timeTicks
                && modelType == other.modelType
                && Objects.equals(playerId, other.playerId)
                && Arrays.equals(x, other.x)
                && Arrays.equals(y, other.y)
                && Arrays.equals(z, other.z)
                && Arrays.equals(yaw, other.yaw)
                && Arrays.equals(pitch, other.pitch)
                && Arrays.equals(roll, other.roll)
                && Arrays.equals(throttle, other.throttle);
    }

    // ----- NBT (disk persistence) -----

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("Player", player);
        // The id is written only when present; load turns a missing key back into null.
        if (playerId != null) tag.store("PlayerId", UUIDUtil.CODEC, playerId);
        tag.putInt("Time", timeTicks);
        tag.putInt("Model", modelType);
        int n = x.length;
        // The stored count is only a hint; load also bounds it by the list lengths.
        tag.putInt("N", n);
        // Positions are flattened as x, y, z per frame, so frame i sits at indexes 3i to 3i+2.
        ListTag pos = new ListTag();
        for (int i = 0; i < n; i++) {
            pos.add(DoubleTag.valueOf(x[i]));
            pos.add(DoubleTag.valueOf(y[i]));
            pos.add(DoubleTag.valueOf(z[i]));
        }
        tag.put("Pos", pos);
        // Rotations carry four floats per frame (yaw, pitch, roll, throttle), so frame i sits at
        // indexes 4i to 4i+3.
        ListTag rot = new ListTag();
        for (int i = 0; i < n; i++) {
            rot.add(FloatTag.valueOf(yaw[i]));
            rot.add(FloatTag.valueOf(pitch[i]));
            rot.add(FloatTag.valueOf(roll[i]));
            rot.add(FloatTag.valueOf(throttle[i]));
        }
        tag.put("Rot", rot);
        return tag;
    }

    public static GhostRecording load(CompoundTag tag) {
        ListTag pos = tag.getListOrEmpty("Pos");
        ListTag rot = tag.getListOrEmpty("Rot");
        // With N = 10, 27 position entries (9 frames) and 40 rotation entries (10 frames), only 9
        // frames are loaded. A tag with none of these keys loads as an empty recording.
        int n = boundedFrameCount(tag.getIntOr("N", 0), pos.size() / 3, rot.size() / 4);
        double[] x = new double[n], y = new double[n], z = new double[n];
        float[] yaw = new float[n], pitch = new float[n], roll = new float[n], throttle = new float[n];
        for (int i = 0; i < n; i++) {
            // Entries that are missing or not numeric fall back to 0.
            x[i] = pos.getDoubleOr(i * 3, 0);
            y[i] = pos.getDoubleOr(i * 3 + 1, 0);
            z[i] = pos.getDoubleOr(i * 3 + 2, 0);
            yaw[i] = rot.getFloatOr(i * 4, 0);
            pitch[i] = rot.getFloatOr(i * 4 + 1, 0);
            roll[i] = rot.getFloatOr(i * 4 + 2, 0);
            throttle[i] = rot.getFloatOr(i * 4 + 3, 0);
        }
        UUID id = tag.read("PlayerId", UUIDUtil.CODEC).orElse(null);
        // Missing fields default to an empty name, time 0 and model 0.
        return new GhostRecording(tag.getStringOr("Player", ""), id,
                tag.getIntOr("Time", 0), tag.getIntOr("Model", 0),
                x, y, z, yaw, pitch, roll, throttle);
    }

    // ----- Network (sync to clients) -----

    public void write(FriendlyByteBuf buf) {
        // The field order here must mirror read exactly. Each frame costs 3 doubles and 4 floats,
        // 40 bytes, so a full 6000-frame lap is 240,000 bytes of frame data.
        buf.writeUtf(player);
        buf.writeInt(timeTicks);
        buf.writeInt(modelType);
        int n = x.length;
        buf.writeVarInt(n);
        for (int i = 0; i < n; i++) {
            buf.writeDouble(x[i]);
            buf.writeDouble(y[i]);
            buf.writeDouble(z[i]);
            buf.writeFloat(yaw[i]);
            buf.writeFloat(pitch[i]);
            buf.writeFloat(roll[i]);
            buf.writeFloat(throttle[i]);
        }
    }

    public static GhostRecording read(FriendlyByteBuf buf) {
        String player = buf.readUtf();
        int time = buf.readInt();
        int model = buf.readInt();
        // The count is checked before any array is allocated, so a value like 1,000,000 throws
        // instead of allocating seven large arrays.
        int n = requireNetworkFrameCount(buf.readVarInt());
        double[] x = new double[n], y = new double[n], z = new double[n];
        float[] yaw = new float[n], pitch = new float[n], roll = new float[n], throttle = new float[n];
        for (int i = 0; i < n; i++) {
            x[i] = buf.readDouble();
            y[i] = buf.readDouble();
            z[i] = buf.readDouble();
            yaw[i] = buf.readFloat();
            pitch[i] = buf.readFloat();
            roll[i] = buf.readFloat();
            throttle[i] = buf.readFloat();
        }
        // The id is not on the wire, so it is always null here.
        return new GhostRecording(player, null, time, model, x, y, z, yaw, pitch, roll, throttle);
    }

    /** Helper for callers accumulating frames before {@link #of}. */
    public static List<GhostFrame> emptyFrames() {
        // Returns a new mutable list on each call.
        return new ArrayList<>();
    }

    /**
     * Takes the smallest of the declared count (capped at MAX_FRAMES) and the frames each list can
     * supply, never below 0. For example, (8000, 7000, 6500) gives 6000, and a declared -5 gives
     * 0.
     */
    static int boundedFrameCount(int declared, int positionFrames, int rotationFrames) {
        return Math.max(0, Math.min(Math.min(declared, MAX_FRAMES), Math.min(positionFrames, rotationFrames)));
    }

    /**
     * Accepts 0 through 6000 inclusive.
     */
    static int requireNetworkFrameCount(int count) {
        if (count < 0 || count > MAX_FRAMES)
            throw new IllegalArgumentException("Ghost frame count out of range: " + count);
        return count;
    }
}
