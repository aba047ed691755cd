/*
 * Holds an overlay made of an 8-byte header (DataId, Size) followed by Size payload bytes.
 * FromBytes reads only the header; the caller reads the payload separately and assigns BinaryData.
 * ToBytes writes the header and the payload together.
 */
package com.ch.weilesson.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EPAOverlay implements StructFaked
{
	/**
	 * Counts the header only; the payload length varies and is given by Size.
	 */
	public static final int StructSize = 8;
	
	/**
	 * Overlay数据编号
	 */
	public int DataId;
	
	/**
	 * Overlay数据长度
	 */
	public int Size;
	
	/**
	 * Overlay数据
	 */
	public byte[] BinaryData;
	
	public EPAOverlay()
	{
	}
	
	/**
	 * Size is taken from the array length, so the header matches the payload.
	 */
	public EPAOverlay(int dId, byte[] binaryData)
	{
		DataId = dId;
		Size = binaryData.length;
		BinaryData = binaryData;
	}

	public boolean FromBytes(byte[] raw) throws IOException
	{
		ByteArrayInputStream biStream = new ByteArrayInputStream(raw);
		DataInputStream diStream = new DataInputStream(biStream);
		
		DataId = diStream.readInt();
		Size = diStream.readInt();
		
		if (null != diStream)
			diStream.close();
		if (null != biStream)
			biStream.close();
		
		return true;
	}

	public byte[] ToBytes() throws IOException
	{
		ByteArrayOutputStream boStream = new ByteArrayOutputStream();
		DataOutputStream doStream = new DataOutputStream(boStream);
		
		doStream.writeInt(DataId);
		doStream.writeInt(Size);
		
		doStream.flush();
		doStream.close();
		
		// The payload is appended after the header in the same buffer. Size is not recomputed
		// here, so it must match BinaryData.length.
		boStream.write(BinaryData);
		
		byte[] data = boStream.toByteArray();
		boStream.close();
		
		return data;
	}
	public byte[] getBinaryData(){
		return BinaryData;
	}
}
