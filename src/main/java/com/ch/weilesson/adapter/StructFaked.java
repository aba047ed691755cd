/*
 * Defines how a record is turned to and from its fixed binary layout.
 */
package com.ch.weilesson.adapter;

import java.io.IOException;

public interface StructFaked {
	boolean FromBytes(byte[] raw) throws IOException;
	byte[] ToBytes() throws IOException;
}
