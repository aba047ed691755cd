/*
 * Reads and writes a binary file laid out as a 28-byte head, then ActionCount action records of 32
 * bytes each, then EPAOverlayCount overlays, each an 8-byte header followed by Size bytes of
 * payload. parseEPAFile fills head, actions and overlays from disk and returns null if anything
 * fails. newEPAFile gives an empty instance that callers fill through addEPAAction and addOverlay
 * before MakeFile writes head, actions and overlays in that order. The getters return the live
 * lists, so changes made through them show up in a later MakeFile.
 */
package com.ch.weilesson.adapter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DotEPAFactory {
	/** The Constant VERSION. */
	public static final int VERSION = 3;

	/** The parsed file. */
	private File parsedFile = null;

	/** The epa head. */
	private EPAHead epaHead;

	/** The epa actions. */
	private ArrayList<EPAAction> epaActions = new ArrayList<EPAAction>();

	/** The epa overlays. */
	private ArrayList<EPAOverlay> epaOverlays = new ArrayList<EPAOverlay>();

	/**
	 * Instantiates a new empty dot epa file .
	 * 
	 */
	public static DotEPAFactory newEPAFile() {
		return new DotEPAFactory();
	}

	/**
	 * Parse epa file.
	 * 
	 * @param path
	 *            the path
	 * @return Parsed File instance is succeeded, null otherwise
	 */
	public static DotEPAFactory parseEPAFile(File path) {
		// The instance is thrown away on failure, so callers only ever receive a fully parsed
		// object or null.
		DotEPAFactory epaAdapter = new DotEPAFactory();
		if (!epaAdapter.parse(path))
			epaAdapter = null;
		return epaAdapter;
	}

	/**
	 * Parse.
	 * 
	 * @param path
	 *            the path
	 * @return true, if successful
	 */
	private boolean parse(File path) {
		boolean result = false;
		parsedFile = path;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(path);

			byte[] dataBuffer = new byte[EPAHead.StructSize];
			int ret = fileInputStream.read(dataBuffer);
			assert ret == dataBuffer.length;

			epaHead = new EPAHead();
			if (!epaHead.FromBytes(dataBuffer))
				return false;
			// The version must equal VERSION exactly; any other value is rejected.
			if (epaHead.Version != VERSION)
				return false;

			// Counts the bytes left after the head, so that counts and sizes from the file are
			// checked against the real file length before any buffer is allocated.
			long remaining = path.length() - EPAHead.StructSize;
			// The cast to long keeps ActionCount * 32 from overflowing an int. For a 200-byte file
			// with 2 actions, remaining starts at 172 and drops to 108 once the actions are
			// counted.
			if (epaHead.ActionCount < 0 || epaHead.EPAOverlayCount < 0
					|| (long) epaHead.ActionCount * EPAAction.StructSize > remaining)
				return false;
			remaining -= (long) epaHead.ActionCount * EPAAction.StructSize;

			epaActions = new ArrayList<EPAAction>();
			for (int i = 0; i < epaHead.ActionCount; i++) {
				dataBuffer = new byte[EPAAction.StructSize];
				ret = fileInputStream.read(dataBuffer);
				assert ret == dataBuffer.length;

				EPAAction action = new EPAAction();
				if (!action.FromBytes(dataBuffer))
					return false;

				epaActions.add(action);
			}

			epaOverlays = new ArrayList<EPAOverlay>();
			for (int i = 0; i < epaHead.EPAOverlayCount; i++) {
				// Each overlay header and then its payload must fit in what is left. Continuing
				// the example, 108 - 8 = 100, so the payload Size may be at most 100.
				if (EPAOverlay.StructSize > remaining)
					return false;
				remaining -= EPAOverlay.StructSize;
				dataBuffer = new byte[EPAOverlay.StructSize];
				ret = fileInputStream.read(dataBuffer);
				assert ret == dataBuffer.length;

				EPAOverlay overlay = new EPAOverlay();
				if (!overlay.FromBytes(dataBuffer))
					return false;
				if (overlay.Size < 0 || overlay.Size > remaining)
					return false;
				remaining -= overlay.Size;

				dataBuffer = new byte[overlay.Size];
				ret = fileInputStream.read(dataBuffer);
				assert ret == dataBuffer.length;
				overlay.BinaryData = dataBuffer;

				epaOverlays.add(overlay);
			}

			// Reached only after every record is read; any exception is swallowed, so parse
			// returns false.
			result = true;
		} catch (Exception e) {
		} finally {
			if (null != fileInputStream) {
				try {
					fileInputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;

	}
	
	/**
	 * The head counts come from the current list sizes rather than from epaHead. rLength, width
	 * and height are stored in the head unchanged.
	 */
	public  void MakeFile(int rLength,File file,int width,int height) throws IOException {
		Object[] objAction = epaActions.toArray();
		Object[] objOverlay = epaOverlays.toArray();
		
		EPAHead head = new EPAHead(VERSION,objAction.length,rLength,objOverlay.length, width, height);
		
		FileOutputStream epaFOStream = null;
		try {
			// Deleting and recreating the file means an existing file is replaced, never appended
			// to.
			if(file.exists())
				file.delete();
			file.createNewFile();
			epaFOStream = new FileOutputStream(file);
			epaFOStream.write(head.ToBytes());
			
			for(int i=0;i<objAction.length;i++)
				epaFOStream.write(((EPAAction)objAction[i]).ToBytes());
			
			// Each overlay writes its stored Size field followed by its BinaryData, so the two
			// must agree.
			for(int i=0;i<objOverlay.length;i++)
				epaFOStream.write(((EPAOverlay)objOverlay[i]).ToBytes());
			
			epaFOStream.flush();
		} catch (IOException e) {
			// A failed write leaves no partial file behind, and the caller is told.
			file.delete();
			throw e;
		} finally {
			if (epaFOStream != null)
				epaFOStream.close();
		}
	}

	public EPAHead getHead() {
		return epaHead;
	}

	/**
	 * Does a linear search and returns the first overlay whose DataId matches, or null if none
	 * does.
	 */
	public EPAOverlay getOverlay(int id) {
		EPAOverlay overlay = null;
		for (int i = 0; i < epaOverlays.size(); i++) {
			if (epaOverlays.get(i).DataId == id) {
				overlay = epaOverlays.get(i);
				break;
			}
		}
		return overlay;
	}

	public void addOverlay(EPAOverlay epaOverlay) {
		epaOverlays.add(epaOverlay);
	}

	public List<EPAOverlay> getOverlay() {
		return epaOverlays;
	}

	public void addEPAAction(EPAAction epaAction) {
		epaActions.add(epaAction);
	}

	public ArrayList<EPAAction> getEPAAction() {
		return epaActions;
	}

	public File getParsedFile() {
		return parsedFile;
	}
}
