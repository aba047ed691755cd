/*
 * Holds the 28-byte file head: 4 identifier bytes followed by six big-endian ints. FromBytes
 * accepts raw data only when the identifier matches and reports that through its return value.
 * ToBytes writes the same layout for MakeFile.
 */
package com.ch.weilesson.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EPAHead implements StructFaked {
	/**
	 * 4 identifier bytes plus 6 ints of 4 bytes each make 28.
	 */
	public static final int StructSize = 28;

	/**
	 * 文件标识，固定“EPAF”
	 */
	private char[] Identifier = new char[] { 69, 80, 65, 70 };

	/**
	 * 版本号
	 */
	public int Version;

	/**
	 * EPAAction 数量
	 */
	public int ActionCount;

	/**
	 * EPAAction记录长度
	 */
	public int RecordLength;

	/**
	 * EPAOverlay 数量
	 */
	public int EPAOverlayCount;

	/**
	 * 画布宽度
	 */
	public int Width;

	/**
	 * 画布高度
	 */
	public int Height;

	public EPAHead() {
	}

	/**
	 * Used when writing; the identifier keeps its field default.
	 */
	public EPAHead(int ver, int aCount, int rLength, int oCount, int width, int height) {
		Version = ver;
		ActionCount = aCount;
		RecordLength = rLength;
		EPAOverlayCount = oCount;
		Width = width;
		Height = height;
	}

	public boolean FromBytes(byte[] raw) throws IOException {
		boolean valid = false;
		ByteArrayInputStream biStream = new ByteArrayInputStream(raw);
		DataInputStream diStream = new DataInputStream(biStream);

		// These bytes overwrite Identifier before the check, so after a mismatch the field holds
		// the bytes that were read.
		Identifier[0] = (char) diStream.readByte();
		Identifier[1] = (char) diStream.readByte();
		Identifier[2] = (char) diStream.readByte();
		Identifier[3] = (char) diStream.readByte();

		// On a mismatch the remaining fields are not read and false is returned.
		if (String.valueOf(Identifier).equals("EPAF")) {
			Version = diStream.readInt();
			ActionCount = diStream.readInt();
			RecordLength = diStream.readInt();
			EPAOverlayCount = diStream.readInt();
			Width = diStream.readInt();
			Height = diStream.readInt();

			if (null != diStream)
				diStream.close();
			if (null != biStream)
				biStream.close();
			valid = true;
		}
		return valid;
	}

	public byte[] ToBytes() throws IOException {
		ByteArrayOutputStream boStream = new ByteArrayOutputStream();
		DataOutputStream doStream = new DataOutputStream(boStream);

		// writeBytes emits only the low byte of each char, giving the 4 bytes that the four
		// readByte calls expect.
		doStream.writeBytes(String.valueOf(Identifier));
		doStream.writeInt(Version);
		doStream.writeInt(ActionCount);
		doStream.writeInt(RecordLength);
		doStream.writeInt(EPAOverlayCount);
		doStream.writeInt(Width);
		doStream.writeInt(Height);

		doStream.flush();
		doStream.close();

		byte[] data = boStream.toByteArray();
		boStream.close();

		return data;
	}
}
