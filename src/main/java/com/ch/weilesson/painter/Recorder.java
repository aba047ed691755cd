/*
 * Records a lesson: microphone audio goes into numbered AMR part files, and every touch point
 * becomes a timestamped action, both gathered into an EPA file from DotEPAFactory. The constructor
 * adds the background as overlay 1. Start begins the first part, Pause closes the current part and
 * Resume opens the next, with TimeMinus summing paused time so timestamps skip pauses. Stop merges
 * the parts into overlay 2, adds a snapshot as overlay 3 and writes the file.
 */
package com.ch.weilesson.painter;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;

import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.adapter.EPAOverlay;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class Recorder {
	
	/*录音部分*/
	private MediaRecorder mRec;
	private final DotEPAFactory OutputFile;
	
	private RecordState State = RecordState.READY;
	/**
	 * Next part number: each new media recorder takes one, and MergeParts reads parts 0 to
	 * PartialIndex minus 1.
	 */
	private int PartialIndex = 0;
	
    final private Painter painter;
    private long BTime;
    private long PTime;
    private long TimeMinus = 0;

	private static Recorder _instance = null;
	
	public Recorder(Painter _painter) throws Exception{
		State = RecordState.READY;
		painter = _painter;
		OutputFile = DotEPAFactory.newEPAFile();
		PartialIndex = 0;
		BTime = 0;
		PTime = 0;
		TimeMinus = 0;
		this.DumpSysOverlays();
	}
	
	public static Recorder Init(Painter painter) throws Exception
	{
		_instance = new Recorder(painter);
		return _instance;
	}
	
	/**
	 * State becomes RECORDING only once start succeeds; on failure the recorder is released, false
	 * is returned and State keeps its value.
	 */
	private boolean InitMediaRecorder() throws IOException
	{
		mRec = new MediaRecorder();
		mRec.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mRec.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
		mRec.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
		mRec.setOutputFile(genTempMedia());
		try {
			mRec.prepare();
			mRec.start();
			State = RecordState.RECORDING;
		} catch (IllegalStateException e) {
			mRec.release();
			return false;
		} catch (IOException e) {
			mRec.release();
			return false;
		}
		return true;
	}
	
	/*生成片段媒体文件*/
	private String genTempMedia() throws IOException
	{
		String basePath = "/sdcard/data/wlesson/tmp";
		File folder = new File(basePath);
		// An existing part with the same number is deleted and recreated empty.
		File part = new File(basePath + "/part." + String.valueOf(PartialIndex++) + ".amr");
		if (!folder.exists())   
			folder.mkdirs();
		if(part.exists())
			part.delete();
		part.createNewFile();
		return part.getAbsolutePath();
	}
	
	
	/*开始*/
	public void Start() throws Exception
	{
		painter.getPainterRender().scrollTo(0, 0);
		String sdStatus = Environment.getExternalStorageState();
        if(!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
        	throw new Exception("Cannot write file");
        }
        
        if (!InitMediaRecorder())
        	throw new Exception("Init media recorder failed");
        
        // BTime is the zero point of every action timestamp and of getDuration.
        BTime = System.currentTimeMillis();

	}
	
	private void DumpSysOverlays()
	{
		try {
			ByteArrayOutputStream bao = new ByteArrayOutputStream();
			painter.getBackground().compress(Bitmap.CompressFormat.PNG, 100, bao);
			OutputFile.addOverlay(
					new EPAOverlay(1, bao.toByteArray()));
			bao.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}
	
	/*暂停录音*/
	public void Pause() throws Exception
	{
		// A second Pause is ignored, so the already released recorder is not stopped again.
		if (State == RecordState.PAUSED) return;
		PTime = System.currentTimeMillis();
		
		State = RecordState.PAUSED;
		mRec.stop();
		mRec.release();
	}
	
	/*重开始录音*/
	public void Resume() throws Exception
	{

		// Adds the time since Pause to TimeMinus: paused at 10 s and resumed at 15 s adds 5000 ms.
		TimeMinus += System.currentTimeMillis() - PTime;
		
		if (!this.InitMediaRecorder())
			throw new Exception("Init media recorder failed");
	}

	/*结束*/
	public void Stop(File outEPA) throws Exception
	{
		if (State == RecordState.READY) return;
		// Recording is paused first, which stops and releases the recorder, so that a second
		// stop leaves it alone and later points are not kept.
		if (State == RecordState.RECORDING)
			Pause();
		try {
			byte[] amr = MergeParts();
			// The duration comes from decoding the merged audio, in milliseconds, or 0 if it
			// cannot be read.
			int durationTime = this.getDuration(amr);
			OutputFile.addOverlay(
					new EPAOverlay(2, amr));
			OutputFile.addOverlay(
					new EPAOverlay(3, painter.SnapByte()));

			OutputFile.MakeFile(durationTime, outEPA, painter.getWidth(), painter.getHeight());
		} catch (IOException e1) {
			e1.printStackTrace();
			throw e1;
		}
		
	}
	
	/**
	 * Writes the bytes to a temp file so MediaPlayer can open them through a file descriptor,
	 * reads the duration and deletes the file; any IOException gives 0.
	 */
	private int getDuration(byte[] soundByteArray)
	{
		int duration = 0;
		try {
			File tempAmr = File.createTempFile("amr", "amr");
			FileOutputStream fos = new FileOutputStream(tempAmr);
			fos.write(soundByteArray);
			fos.close();
			MediaPlayer mPlayer = new MediaPlayer();
			FileInputStream fis = new FileInputStream(tempAmr);
			FileDescriptor fd = fis.getFD();
			mPlayer.setDataSource(fd);
			fis.close();
			mPlayer.prepare();
			duration = mPlayer.getDuration();
			mPlayer.release();
			tempAmr.delete();
		} catch (IOException e) {

		}
		return duration;
	}
	
	/*获取时间*/
	public long getDuration()
	{
		long Duration = 0;
		switch(State)
		{
		case PAUSED:
			// While paused, the current pause is subtracted too. If recording began at 0 and
			// paused at 10 s with no earlier pause, then at 15 s this gives 15000 - 5000 = 10000
			// ms. READY gives 0.
			Duration = System.currentTimeMillis() - BTime - (TimeMinus + System.currentTimeMillis() - PTime);
			break;
		case RECORDING:
			Duration = System.currentTimeMillis() - BTime - TimeMinus;
			break;
		}
		return Duration;
	}

	/*合并所有音频片段*/
	private byte[] MergeParts() throws Exception
	{
		String basePath = "/sdcard/data/wlesson/tmp";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream mixWriter = new DataOutputStream(baos);
		boolean isFirst = true;
		
		// Every part from 0 to PartialIndex minus 1 must exist or opening it throws.
		for (int i = 0; i < PartialIndex; i++)
		{
			// Each part after the first has its 6-byte AMR header skipped, so the merged stream
			// holds one header; available() is taken as the rest of the file's length.
			File part = new File(basePath + "/part." + String.valueOf(i) + ".amr");
			FileInputStream pFileInputStream = new FileInputStream(part);
			
			/*去头*/
			if (!isFirst) pFileInputStream.skip(6);
			
			/*读取实体数据*/
			int size = pFileInputStream.available();
			byte[] buffer = new byte[size];
			pFileInputStream.read(buffer, 0, buffer.length);
			
			/*写入输出*/
			mixWriter.write(buffer);
			
			/*关闭并且删除*/
			pFileInputStream.close();
			isFirst = false;
			// Parts are deleted once copied, so the audio can be merged only once.
			part.delete();
		}
		mixWriter.flush();
		mixWriter.close();
		byte[] amrByte = baos.toByteArray();
		baos.close();
		return amrByte;
	}

	public void setOverlay(int id, byte[] resByte) throws Exception
	{
		OutputFile.addOverlay(new EPAOverlay(id, resByte));
	}

    public static enum RecordState {READY, RECORDING, PAUSED};

    /*记录笔记*/
	public void AddPoint(final int type, final int x, final int y, final float p, final int resId, final int extData) throws Exception
	{
		// Points are stored only while RECORDING; run() executes the Runnable on the calling
		// thread, so the action is added before AddPoint returns.
		if (State == RecordState.RECORDING)	
			new Thread(new Runnable(){

				@Override
				public void run() {
					// The timestamp leaves out paused time: BTime 0, TimeMinus 5000 and now 12000
					// give 7000.
					int Timestamp = (int) (System.currentTimeMillis() - BTime - TimeMinus);
					try {
						OutputFile.addEPAAction(new EPAAction(painter.getTool().GetActionId(), Timestamp, type, x, y, p, resId, extData));
					} catch (Exception e) {
					}
				}
				
			}).run();
	}

	public RecordState getState()
	{
		return State;
	}
}
