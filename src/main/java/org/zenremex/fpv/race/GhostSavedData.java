/*
 * Keeps best lap recordings per course hash in world saved data. Each course holds one overall
 * best and a map from player UUID to that player's best. get fetches or creates the instance
 * through the level's data storage. TYPE's codec maps the stored CompoundTag through load and
 * save. submit is the only mutator and marks the data dirty when it replaces anything.
 */
package org.zenremex.fpv.race;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Server-side store of best flown runs, persisted with the world: for each
 * course, the fastest run overall plus each player's own best.
 */
public class GhostSavedData extends SavedData {
    public static final String NAME = "fpv_ghosts";

    /**
     * bestOverall stays null until a run is submitted for the course.
     */
    private static final class Course {
        GhostRecording bestOverall;
        final Map<UUID, GhostRecording> byPlayer = new HashMap<>();
    }

    private final Map<String, Course> courses = new HashMap<>();

    /**
     * Fresh worlds use the no-argument constructor; existing data is decoded by load and encoded
     * by save through the CompoundTag codec.
     */
    private static final SavedDataType<GhostSavedData> TYPE = new SavedDataType<>(
            Identifier.fromNamespaceAndPath("fpv", NAME),
            GhostSavedData::new,
            CompoundTag.CODEC.xmap(GhostSavedData::load, GhostSavedData::save));

    public static GhostSavedData get(ServerLevel level) {
        // Returns the stored instance or creates an empty one on first access.
        return level.getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Returns null when the course or the player has no record.
     */
    public GhostRecording personalBest(String courseHash, UUID player) {
        Course c = courses.get(courseHash);
        return c == null ? null : c.byPlayer.get(player);
    }

    public GhostRecording overallBest(String courseHash) {
        Course c = courses.get(courseHash);
        return c == null ? null : c.bestOverall;
    }

    /** @return bitmask: 1 for a new personal best, 2 for a new overall best */
    public int submit(String courseHash, UUID player, GhostRecording run) {
        Course c = courses.computeIfAbsent(courseHash, k -> new Course());
        int result = 0;
        GhostRecording prevPersonal = c.byPlayer.get(player);
        // The comparison is strict, so a tie does not replace: a 1200-tick run against a stored
        // 1200 leaves the record and bit 1 unset.
        if (prevPersonal == null || run.timeTicks() < prevPersonal.timeTicks()) {
            c.byPlayer.put(player, run);
            result |= 1;
        }
        // Checked separately from the personal best, so a run that sets both returns 3.
        if (c.bestOverall == null || run.timeTicks() < c.bestOverall.timeTicks()) {
            c.bestOverall = run;
            result |= 2;
        }
        // Only a real change marks the data dirty, so slower runs cause no save.
        if (result != 0) setDirty();
        return result;
    }

    private static GhostSavedData load(CompoundTag tag) {
        GhostSavedData data = new GhostSavedData();
        ListTag list = tag.getListOrEmpty("Courses");
        for (int i = 0; i < list.size(); i++) {
            CompoundTag ct = list.getCompoundOrEmpty(i);
            Course c = new Course();
            // A course without an Overall entry keeps a null overall best, matching save, which
            // omits the key.
            if (ct.contains("Overall"))
                c.bestOverall = GhostRecording.load(ct.getCompoundOrEmpty("Overall"));
            ListTag players = ct.getListOrEmpty("Players");
            for (int j = 0; j < players.size(); j++) {
                CompoundTag pt = players.getCompoundOrEmpty(j);
                // Player entries without a readable Id are skipped.
                pt.read("Id", UUIDUtil.CODEC).ifPresent(id ->
                        c.byPlayer.put(id, GhostRecording.load(pt.getCompoundOrEmpty("Run"))));
            }
            // A missing hash becomes the empty string, and a later course with the same hash
            // replaces an earlier one.
            data.courses.put(ct.getStringOr("Hash", ""), c);
        }
        return data;
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        ListTag list = new ListTag();
        for (Map.Entry<String, Course> e : courses.entrySet()) {
            Course c = e.getValue();
            CompoundTag ct = new CompoundTag();
            ct.putString("Hash", e.getKey());
            if (c.bestOverall != null) ct.put("Overall", c.bestOverall.save());
            ListTag players = new ListTag();
            for (Map.Entry<UUID, GhostRecording> pe : c.byPlayer.entrySet()) {
                CompoundTag pt = new CompoundTag();
                // The UUID key is written beside the run, because load rebuilds the map only from
                // this Id.
                pt.store("Id", UUIDUtil.CODEC, pe.getKey());
                pt.put("Run", pe.getValue().save());
                players.add(pt);
            }
            ct.put("Players", players);
            list.add(ct);
        }
        tag.put("Courses", list);
        return tag;
    }
}
