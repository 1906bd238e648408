/*
 * Round-trips a two-frame ghost run through its NBT save and load and through a network buffer.
 * The saved form matches the original under sameRecording and keeps the player name, while the
 * network form drops the player UUID but keeps the frames and the run time in ticks.
 */
package org.zenremex.fpv.race;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class GhostRecordingTest {
    @Test
    void roundTripsThroughNbtAndTheNetwork() {
        UUID id = UUID.randomUUID();
        GhostRecording run = GhostRecording.of("Alex", id, 640, 2, List.of(
                new GhostFrame(1, 2, 3, 10, 20, 30, 0.5f), new GhostFrame(4, 5, 6, 11, 21, 31, 0.6f)));

        GhostRecording loaded = GhostRecording.load(run.save());
        assertTrue(run.sameRecording(loaded));
        assertEquals("Alex", loaded.player());

        FriendlyByteBuf buf = new FriendlyByteBuf();
        run.write(buf);
        GhostRecording sent = GhostRecording.read(buf);
        assertNull(sent.playerId(), "the player id is not sent");
        assertEquals(run.frame(1), sent.frame(1));
        assertEquals(640, sent.timeTicks());
    }
}
