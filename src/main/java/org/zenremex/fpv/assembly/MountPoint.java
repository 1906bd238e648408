package org.zenremex.fpv.assembly;

/** Attachment point as an offset from the model centre, in blocks. */
public record MountPoint(float x, float y, float z) {
    /** Converts Blockbench pixels (16 per block, centre at 8) to blocks. */
    public static MountPoint fromBlockbench(float px, float py, float pz) {
        // Pixel (16,0,8) maps to (0.5,-0.5,0).
        return new MountPoint((px - 8f) / 16f, (py - 8f) / 16f, (pz - 8f) / 16f);
    }
}
