// Stand-in for the host (Minecraft), see README: only what the mod uses.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import io.netty.buffer.ByteBuf;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.FriendlyByteBuf;

/** Buffer codecs of host types. */
public final class ByteBufCodecs {
    /** A compound tag in a small binary tag format (a type byte, then the payload). */
    public static final StreamCodec<FriendlyByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of(
            (buf, tag) -> writeTag(buf.unwrap(), tag), buf -> (CompoundTag) readTag(buf.unwrap(), 10));

    private ByteBufCodecs() {
    }

    /**
     * Tag kinds with no case here, such as byte arrays, long arrays and the end tag, throw in this
     * stub, unlike Minecraft's binary tag format, which writes those too.
     */
    private static int typeOf(Tag t) {
        if (t instanceof ByteTag) return 1;
        if (t instanceof ShortTag) return 2;
        if (t instanceof IntTag) return 3;
        if (t instanceof LongTag) return 4;
        if (t instanceof FloatTag) return 5;
        if (t instanceof DoubleTag) return 6;
        if (t instanceof StringTag) return 8;
        if (t instanceof ListTag) return 9;
        if (t instanceof CompoundTag) return 10;
        if (t instanceof IntArrayTag) return 11;
        throw new IllegalArgumentException("Unknown tag " + t.getClass());
    }

    private static void writeTag(ByteBuf out, Tag t) {
        switch (typeOf(t)) {
            case 1 -> out.writeByte(((NumericTag) t).box().byteValue());
            case 2 -> out.writeShort(((NumericTag) t).box().shortValue());
            case 3 -> out.writeInt(((NumericTag) t).box().intValue());
            case 4 -> out.writeLong(((NumericTag) t).box().longValue());
            case 5 -> out.writeFloat(((NumericTag) t).box().floatValue());
            case 6 -> out.writeDouble(((NumericTag) t).box().doubleValue());
            case 8 -> writeString(out, ((StringTag) t).value());
            // Each list element gets its own type byte here, unlike Minecraft, where a list states
            // one element type before its length.
            case 9 -> {
                ListTag l = (ListTag) t;
                out.writeInt(l.size());
                for (Tag e : l) {
                    out.writeByte(typeOf(e));
                    writeTag(out, e);
                }
            }
            // A compound is prefixed with its entry count here, unlike Minecraft, which ends it
            // with an end tag.
            case 10 -> {
                CompoundTag c = (CompoundTag) t;
                out.writeInt(c.size());
                for (String key : c.keySet()) {
                    Tag e = c.get(key);
                    writeString(out, key);
                    out.writeByte(typeOf(e));
                    writeTag(out, e);
                }
            }
            default -> {
                int[] a = ((IntArrayTag) t).getAsIntArray();
                out.writeInt(a.length);
                for (int v : a) out.writeInt(v);
            }
        }
    }

    private static Tag readTag(ByteBuf in, int type) {
        return switch (type) {
            case 1 -> ByteTag.valueOf(in.readByte());
            case 2 -> ShortTag.valueOf(in.readShort());
            case 3 -> IntTag.valueOf(in.readInt());
            case 4 -> LongTag.valueOf(in.readLong());
            case 5 -> FloatTag.valueOf(in.readFloat());
            case 6 -> DoubleTag.valueOf(in.readDouble());
            case 8 -> StringTag.valueOf(readString(in));
            case 9 -> {
                ListTag l = new ListTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) l.add(readTag(in, in.readByte()));
                yield l;
            }
            case 10 -> {
                CompoundTag c = new CompoundTag();
                int n = in.readInt();
                for (int i = 0; i < n; i++) {
                    String key = readString(in);
                    c.put(key, readTag(in, in.readByte()));
                }
                yield c;
            }
            case 11 -> {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) a[i] = in.readInt();
                yield new IntArrayTag(a);
            }
            default -> throw new IllegalArgumentException("Unknown tag type " + type);
        };
    }

    /**
     * Strings take an int length and standard UTF-8 here, unlike Minecraft's unsigned short length
     * and modified UTF-8.
     */
    private static void writeString(ByteBuf out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.writeBytes(b);
    }

    private static String readString(ByteBuf in) {
        byte[] b = new byte[in.readInt()];
        in.readBytes(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}
