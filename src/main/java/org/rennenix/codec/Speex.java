package org.rennenix.codec;

import jnr.ffi.LibraryLoader;
import jnr.ffi.Memory;
import jnr.ffi.Pointer;
import jnr.ffi.annotations.In;
import jnr.ffi.annotations.Out;
import jnr.ffi.byref.IntByReference;

/**
 * Narrowband Speex (8000 Hz, frames of 160 samples) through the system's libspeex, called with
 * jnr-ffi. The encoded bytes of a frame are written from offset 12 of the packet, behind the
 * 12-byte header that RtpPacket fills in, and read back from the same offset.
 */
public class Speex implements Codec
{
    /** Quality 6 gives 28 bytes a frame, which fits the 40-byte packet of the recorder. */
    private static final int QUALITY = 6;

    private static final int HEADER_LENGTH = 12;

    private static final int SPEEX_MODEID_NB = 0;
    private static final int SPEEX_SET_ENH = 0;
    private static final int SPEEX_GET_FRAME_SIZE = 3;
    private static final int SPEEX_SET_QUALITY = 4;

    /** Room for a SpeexBits struct, which is 48 bytes on 64-bit systems. */
    private static final int SPEEX_BITS_SIZE = 64;

    public interface LibSpeex
    {
        Pointer speex_lib_get_mode(int mode);

        Pointer speex_encoder_init(Pointer mode);

        int speex_encoder_ctl(Pointer state, int request, IntByReference value);

        int speex_encode_int(Pointer state, @In short[] in, Pointer bits);

        void speex_encoder_destroy(Pointer state);

        Pointer speex_decoder_init(Pointer mode);

        int speex_decoder_ctl(Pointer state, int request, IntByReference value);

        int speex_decode_int(Pointer state, Pointer bits, @Out short[] out);

        void speex_decoder_destroy(Pointer state);

        void speex_bits_init(Pointer bits);

        void speex_bits_reset(Pointer bits);

        int speex_bits_write(Pointer bits, @Out byte[] bytes, int maxLength);

        void speex_bits_read_from(Pointer bits, @In byte[] bytes, int length);

        void speex_bits_destroy(Pointer bits);
    }

    private static LibSpeex lib;

    private static synchronized LibSpeex lib()
    {
        if (lib == null) {
            // "speex" finds libspeex.so.1 through the ld.so.conf folders; the soname is the fallback.
            LibSpeex found = LibraryLoader.create(LibSpeex.class).load("speex");
            try {
                found.speex_lib_get_mode(SPEEX_MODEID_NB);
            } catch (UnsatisfiedLinkError e) {
                found = LibraryLoader.create(LibSpeex.class).load("libspeex.so.1");
                found.speex_lib_get_mode(SPEEX_MODEID_NB);
            }
            lib = found;
        }
        return lib;
    }

    private final LibSpeex speex;
    private Pointer encoder;
    private Pointer decoder;
    private Pointer encBits;
    private Pointer decBits;
    private final int frameSize;
    private final short[] frame;
    private final byte[] bytes = new byte[200];

    public Speex()
    {
        speex = lib();
        jnr.ffi.Runtime runtime = jnr.ffi.Runtime.getRuntime(speex);
        Pointer mode = speex.speex_lib_get_mode(SPEEX_MODEID_NB);

        encoder = speex.speex_encoder_init(mode);
        speex.speex_encoder_ctl(encoder, SPEEX_SET_QUALITY, new IntByReference(QUALITY));
        IntByReference size = new IntByReference();
        speex.speex_encoder_ctl(encoder, SPEEX_GET_FRAME_SIZE, size);
        frameSize = size.getValue();
        frame = new short[frameSize];

        decoder = speex.speex_decoder_init(mode);
        speex.speex_decoder_ctl(decoder, SPEEX_SET_ENH, new IntByReference(1));

        encBits = Memory.allocateDirect(runtime, SPEEX_BITS_SIZE);
        speex.speex_bits_init(encBits);
        decBits = Memory.allocateDirect(runtime, SPEEX_BITS_SIZE);
        speex.speex_bits_init(decBits);
    }

    /**
     * Encodes one frame of size samples from lin[offset] into encoded[12...]; returns the number
     * of encoded bytes. Missing samples of a short frame are silence.
     */
    public synchronized int encode(short[] lin, int offset, byte[] encoded, int size)
    {
        int n = Math.min(Math.min(size, frameSize), lin.length - offset);
        System.arraycopy(lin, offset, frame, 0, n);
        for (int i = n; i < frameSize; i++) {
            frame[i] = 0;
        }
        speex.speex_bits_reset(encBits);
        speex.speex_encode_int(encoder, frame, encBits);
        int length = speex.speex_bits_write(encBits, bytes, Math.min(bytes.length, encoded.length - HEADER_LENGTH));
        System.arraycopy(bytes, 0, encoded, HEADER_LENGTH, length);
        return length;
    }

    /**
     * Decodes the size bytes at encoded[12...] into lin; returns the number of samples written,
     * 0 when the bytes are not a frame.
     */
    public synchronized int decode(byte[] encoded, short[] lin, int size)
    {
        if (size <= 0 || encoded.length < HEADER_LENGTH + size) {
            return 0;
        }
        byte[] in = new byte[size];
        System.arraycopy(encoded, HEADER_LENGTH, in, 0, size);
        speex.speex_bits_read_from(decBits, in, size);
        if (speex.speex_decode_int(decoder, decBits, frame) != 0) {
            return 0;
        }
        int n = Math.min(frameSize, lin.length);
        System.arraycopy(frame, 0, lin, 0, n);
        return n;
    }

    /** Frees the native coder state; the object is unusable afterwards. */
    public synchronized void close()
    {
        if (encoder != null) {
            speex.speex_encoder_destroy(encoder);
            speex.speex_bits_destroy(encBits);
            encoder = null;
        }
        if (decoder != null) {
            speex.speex_decoder_destroy(decoder);
            speex.speex_bits_destroy(decBits);
            decoder = null;
        }
    }
}
