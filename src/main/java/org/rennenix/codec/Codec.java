/*
 * Defines a two-method contract converting between short sample arrays and encoded byte arrays.
 */
package org.rennenix.codec;

public interface Codec
{
    public int encode(short[] lin, int offset, byte[] encoded, int size);

    public int decode(byte[] encoded, short[] lin, int size);
}
