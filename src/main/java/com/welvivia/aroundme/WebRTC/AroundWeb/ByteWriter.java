/*
 * Appends single bytes into a fixed buffer, returning false instead of writing once the buffer is
 * full.
 */
package com.welvivia.aroundme.WebRTC.AroundWeb;

public class ByteWriter {

    byte[] buffer;
    int length, position;
    String name;

    boolean write(byte data) {
        if (position < buffer.length) {
            buffer[position++] = data;
            return true;
        } else return false;
    }
}
