/*
 * Collects written bytes in memory, starting with an 8192-byte array, and can hand them back as an
 * input stream for reading.
 */
package com.beldetor.library;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ByteArrayBuffer extends ByteArrayOutputStream {
    public ByteArrayBuffer() {
        super(8192);
    }

    //----------------------------------------------------------------------------------------------
    //  PUBLIC METHODS
    //----------------------------------------------------------------------------------------------

    public ByteArrayInputStream toInputStream() {
        // The stream shares the internal array without copying it, and reads only the first count
        // bytes written so far.
        return new ByteArrayInputStream( buf, 0, count);
    }
}
