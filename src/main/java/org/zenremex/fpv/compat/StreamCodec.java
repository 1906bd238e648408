package org.zenremex.fpv.compat;

/**
 * Adapter functional interface approximating 1.21's StreamCodec<B,T> for buffer-based encode/decode.
 * Allows wrapping existing static encode/decode methods.
 */
public interface StreamCodec<B, T> {
    void encode(B buf, T value);
    T decode(B buf);

    /**
     * Helper factory for creating function-backed codecs.
     */
    static <B, T> StreamCodec<B, T> of(Encoder<B, T> enc, Decoder<B, T> dec) {
        // An anonymous class rather than a lambda, since StreamCodec has two abstract methods. A
        // null enc or dec fails only on first use.
        return new StreamCodec<>() {
            @Override public void encode(B buf, T value) { enc.encode(buf, value); }
            @Override public T decode(B buf) { return dec.decode(buf); }
        };
    }

    @FunctionalInterface
    interface Encoder<B, T> { void encode(B buf, T value); }
    @FunctionalInterface
    interface Decoder<B, T> { T decode(B buf); }
}
