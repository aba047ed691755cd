/*
 * Holds one fixed 32-byte action record made of eight 4-byte values, written big-endian by
 * DataOutputStream in field order, with P stored as a float. FromBytes and ToBytes read and write
 * the fields in the same order, so a record written by one reads back unchanged through the other.
 */
package com.ch.weilesson.adapter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class EPAAction implements StructFaked
{
	/**
	 * Eight fields of 4 bytes each make 32; this must stay in step with the reads and writes
	 * below.
	 */
	public static final int	StructSize = 32;
	
	/**
	 * 笔记id
	 */
	public int ActionId;	
	
	/**
	 * this point's relative time
	 */
	public int RelativeTime;
	
	/**
	 * 动作类型
	 */
	public int Type;
	
	/**
	 * this point's x coordinate
	 */
	public int X;
	
	/**
	 * this point's y coordinate
	 */
	public int Y;
	
	/**
	 * 笔迹力度
	 */
	public float P;
	
	/**
	 * 笔迹对应资源id
	 */
	public int ResId;
	
	/**
	 * 笔迹拓展信息
	 */
	public int ExtData;
	
	public EPAAction()
	{
	}
	
	public EPAAction(int aId, int rTime, int type, int x, int y, float p, int resId, int extData)
	{
		ActionId = aId;
		RelativeTime = rTime;
		Type = type;
		X = x;
		Y = y;
		P = p;
		ResId = resId;
		ExtData = extData;
	}

	@Override
	public boolean FromBytes(byte[] raw) throws IOException
	{
		ByteArrayInputStream biStream = new ByteArrayInputStream(raw);
		DataInputStream diStream = new DataInputStream(biStream);
		
		// If raw holds fewer than 32 bytes, a read throws EOFException, which parse catches and
		// turns into failure. Any bytes past the 32nd are ignored.
		ActionId = diStream.readInt();
		RelativeTime = diStream.readInt();
		Type = diStream.readInt();
		X = diStream.readInt();
		Y = diStream.readInt();
		P = diStream.readFloat();
		ResId = diStream.readInt();
		ExtData = diStream.readInt();
		
		if (null != diStream)
			diStream.close();
		if (null != biStream)
			biStream.close();
		
		// Always returns true; the only way it fails is by throwing.
		return true;
	}
	
	public byte[] ToBytes() throws IOException
	{
		ByteArrayOutputStream boStream = new ByteArrayOutputStream();
		DataOutputStream doStream = new DataOutputStream(boStream);
		
		doStream.writeInt(ActionId);
		doStream.writeInt(RelativeTime);
		doStream.writeInt(Type);
		doStream.writeInt(X);
		doStream.writeInt(Y);
		doStream.writeFloat(P);
		doStream.writeInt(ResId);
		doStream.writeInt(ExtData);
		
		doStream.flush();
		doStream.close();
		
		byte[] data = boStream.toByteArray();
		boStream.close();
		
		return data;
	}
}
