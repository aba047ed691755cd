/*
 * Plays back a recorded lesson by keeping pen strokes in step with its audio. On the first window
 * focus, InitPlayer parses the file named by the intent's "EPAFile" extra. It decodes overlay 1 as
 * the canvas background, prepares overlay 2 as audio through a temp file, and copies the action
 * list. DrawFrames then polls on the main thread and hands each action to the Player once the
 * audio position passes its RelativeTime. A once-a-second timer shows elapsed and total time and
 * pauses at the end. Touching the canvas pauses and shows the pause panel, whose delete, upload
 * and re-record items act only while audio is stopped.
 */
package com.ch.weilesson.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.ch.weilesson.R;
import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.adapter.EPAAction;
import com.ch.weilesson.adapter.EPAOverlay;
import com.ch.weilesson.player.Erase;
import com.ch.weilesson.player.Glow;
import com.ch.weilesson.player.Pen;
import com.ch.weilesson.player.Player;
import com.ch.weilesson.player.Scroll;
import com.ch.weilesson.player.Straight;
import com.ch.weilesson.util.HttpUtil;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class PlayActivity extends Activity {
	private ImageView Play_Actionbar_Back;
	private ImageView Play_Actionbar_Logo;
	private TextView Play_Actionbar_Title;
	private TextView Play_Actionbar_Actions_Replay;
	private RelativeLayout Play_Pause;
	private PainterRender Play_View;
	private TextView Play_Pause_Menu_Delete;
	private TextView Play_Pause_Menu_Upload;
	private TextView Play_Pause_Menu_Rerec;

	/**
	 * True after onCreate and onStop; onWindowFocusChanged runs the one-time setup only while it
	 * is true, so later focus changes such as closing a dialog do not reload the file.
	 */
	private boolean isFirst;
	private DotEPAFactory dotEPAFactory;

	private MediaPlayer mediaPlayer;
	private Player player;

	/**
	 * Working copy of the parsed actions that DrawFrames consumes from the front; ReInitPlayer
	 * refills it with a fresh clone, so the factory's own list keeps every entry for later
	 * replays.
	 */
	private ArrayList<EPAAction> actions;
	/**
	 * Written by the timer thread when the end is reached and read by pause_OnTouch to decide
	 * whether resuming must first rewind to the start.
	 */
	private boolean isEnded = false;
	/**
	 * StartDurationTimer cancels any earlier Timer before storing the new one, so at most one
	 * updates the title at a time.
	 */
	private Timer durationTimer;

	/**
	 * Acts only on ACTION_DOWN; any other touch event returns false and is left to the view.
	 */
	private View.OnTouchListener back_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				PlayActivity.this.finish();
				consumed = true;
			}
			return consumed;
		}
	};
	private View.OnTouchListener logo_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				PlayActivity.this.finish();
				consumed = true;
			}
			return consumed;
		}
	};
	/**
	 * Replay seeks to zero and resets the canvas first. Playback is started and the event consumed
	 * only when audio was not already playing; otherwise the running audio simply continues from
	 * the start.
	 */
	private View.OnTouchListener replay_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				Replay();

				if (PlayActivity.this.mediaPlayer != null && !PlayActivity.this.mediaPlayer.isPlaying()) {
					Play();
					Play_Pause.setVisibility(View.INVISIBLE);
					consumed = true;
				}
			}
			return consumed;
		}
	};
	/**
	 * Any press on the canvas pauses the audio, and Pause shows the pause panel over it.
	 */
	private View.OnTouchListener view_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				Pause();
				consumed = true;
			}
			return consumed;
		}
	};
	private View.OnTouchListener pause_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;

			// Unlike the menu handlers below, this one checks mediaPlayer for null, so a lesson
			// without playable audio never resumes.
			if (motionEvent.getAction() == MotionEvent.ACTION_DOWN && PlayActivity.this.mediaPlayer != null && !PlayActivity.this.mediaPlayer.isPlaying()) {
				if (PlayActivity.this.isEnded) {
					ReInitPlayer();
				}
				Play();
				Play_Pause.setVisibility(View.INVISIBLE);
				consumed = true;
			}
			return consumed;
		}
	};

	private View.OnTouchListener delete_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;

			if (!PlayActivity.this.mediaPlayer.isPlaying() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {

				// Removes the parsed lesson file from storage and closes the screen without asking
				// for confirmation.
				PlayActivity.this.dotEPAFactory.getParsedFile().delete();
				PlayActivity.this.finish();

				consumed = true;
			}
			return consumed;
		}
	};
	private View.OnTouchListener upload_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;

			if (!PlayActivity.this.mediaPlayer.isPlaying() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				// The dialog cannot be cancelled, so the user waits until the worker thread's
				// result closes it.
				final ProgressDialog progressDialog = new ProgressDialog(PlayActivity.this);

				progressDialog.setTitle("上传中");
				progressDialog.setMessage("正在上传到服务器中");
				progressDialog.setCancelable(false);
				progressDialog.show();

				// Created here on the main thread so the Runnable posted from the worker thread
				// runs there, where the dialog can be dismissed and the activity finished.
				final Handler han = new Handler();
				new Thread(new Runnable() {
					@Override
					public void run() {
						// overlay 4 holds the upload URL
						String postUrl = new String(PlayActivity.this.dotEPAFactory.getOverlay(4).BinaryData);
						final String reply = HttpUtil.sendFile(postUrl, PlayActivity.this.dotEPAFactory.getParsedFile());
						han.post(new Runnable() {
							@Override
							public void run() {
								progressDialog.dismiss();
								// Kept when the platform did not take it.
								if (reply != null)
									PlayActivity.this.dotEPAFactory.getParsedFile().delete();
								PlayActivity.this.finish();
							}
						});
					}
				}).start();

				consumed = true;
			}
			return consumed;
		}
	};
	private View.OnTouchListener rerec_OnTouch = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			boolean consumed = false;

			if (!PlayActivity.this.mediaPlayer.isPlaying() && motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
				// Drops the last four characters of the file name, so a name such as "lesson.ext"
				// gives the title "lesson".
				final String title = PlayActivity.this.choiceFile.getName().substring(0, PlayActivity.this.choiceFile.getName().length() - 4);

				AlertDialog.Builder rBuilder = new AlertDialog.Builder(PlayActivity.this);
				rBuilder.setIcon(android.R.drawable.ic_dialog_info);
				rBuilder.setTitle("重新录制");
				rBuilder.setMessage("确认重新录制" + title + "文件");
				rBuilder.setCancelable(false);
				rBuilder.setPositiveButton("重新录制", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						final ProgressDialog progressDialog = new ProgressDialog(PlayActivity.this);
						progressDialog.setTitle("重新录制");
						progressDialog.setMessage("正在为重新录制" + title + "文件做准备，请稍候");
						progressDialog.setCancelable(false);
						progressDialog.show();

						// The PNG is written off the main thread; the new screen receives its path
						// as "Snap" along with the upload URL and title.
						new Thread(new Runnable() {
							@Override
							public void run() {
								Intent retakeIntent = new Intent(PlayActivity.this, DrawActivity.class);
								Bundle bundle = new Bundle();

								bundle.putString("Snap", PlayActivity.this.draw());
								bundle.putString("PostUrl", new String(PlayActivity.this.dotEPAFactory.getOverlay(4).BinaryData));
								bundle.putString("Title", title);

								retakeIntent.putExtras(bundle);

								// Without a written background there is nothing to re-record over.
								if (bundle.getString("Snap") != null)
									PlayActivity.this.startActivity(retakeIntent);
								PlayActivity.this.finish();
							}
						}).start();
					}
				});
				// Cancelling closes the dialog and leaves playback paused.
				rBuilder.setNeutralButton("取消", null);
				rBuilder.show();

				consumed = true;
			}

			return consumed;
		}
	};
	private File choiceFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_play);
		// Keeps the display awake for the whole playback.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		isFirst = true;

		// findViews must run before initEvent, since the listeners are attached to the fields it
		// fills.
		findViews();
		initEvent();
	}

	private void initEvent() {
		Play_Actionbar_Back.setOnTouchListener(back_OnTouch);
		Play_Actionbar_Logo.setOnTouchListener(logo_OnTouch);
		Play_Actionbar_Actions_Replay.setOnTouchListener(replay_OnTouch);
		Play_View.setOnTouchListener(view_OnTouch);
		Play_Pause.setOnTouchListener(pause_OnTouch);
		Play_Pause_Menu_Delete.setOnTouchListener(delete_OnTouch);
		Play_Pause_Menu_Upload.setOnTouchListener(upload_OnTouch);
		Play_Pause_Menu_Rerec.setOnTouchListener(rerec_OnTouch);
	}

	private void findViews() {
		Play_Actionbar_Back = (ImageView) findViewById(R.id.Play_Actionbar_Back);
		Play_Actionbar_Logo = (ImageView) findViewById(R.id.Play_Actionbar_Logo);
		Play_Actionbar_Actions_Replay = (TextView) findViewById(R.id.Play_Actionbar_Actions_Replay);
		Play_Pause = (RelativeLayout) findViewById(R.id.Play_Pause);
		Play_Actionbar_Title = (TextView) findViewById(R.id.Play_Actionbar_Title);
		Play_View = (PainterRender) findViewById(R.id.Play_View);
		Play_Pause_Menu_Delete = (TextView) findViewById(R.id.Play_Pause_Menu_Delete);
		Play_Pause_Menu_Upload = (TextView) findViewById(R.id.Play_Pause_Menu_Upload);
		Play_Pause_Menu_Rerec = (TextView) findViewById(R.id.Play_Pause_Menu_Rerec);
	}

	/**
	 * Stops and releases audio, stops the duration timer, empties the action queue and ends the
	 * activity when leaving the foreground, so playback never continues in the background.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mediaPlayer != null) {
			Stop();
			durationTimer.cancel();
			mediaPlayer.release();
			player.Recycle();
			finish();
		}

		// Lets the next focus gain set playback up again.
		isFirst = true;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (isFirst) {
			InitPlayer();
			// Returning here skips clearing isFirst after a parse failure; InitPlayer has already
			// shown the toast and called finish.
			if (dotEPAFactory == null) return;
			DrawFrames();
			Play();
			// The duration timer needs prepared audio, so it is started only when playAmr
			// succeeded.
			if (mediaPlayer != null)
				StartDurationTimer();
		}
		isFirst = false;
	}

	/**
	 * Each call posts itself again after 1 ms through a Handler on the calling thread, so the loop
	 * keeps running once started. An empty list is polled the same way, and each tick replays at
	 * most one action.
	 */
	private void DrawFrames() {
		final Handler han = new Handler();
		if (actions.isEmpty()) {
			han.postDelayed(new Runnable() {
				@Override
				public void run() {
					DrawFrames();
				}
			}, 1);
		} else {
			han.postDelayed(new Runnable() {
				@Override
				public void run() {
					try {
						EPAAction action = actions.get(0);

						// The check is strict: an action stamped 1500 ms is drawn on the first
						// tick that reads a position of 1501 ms or more. Actions that are not yet
						// due stay at the head of the list.
						if (action.RelativeTime < mediaPlayer.getCurrentPosition()) {

							// type 0: finger down (with tool selection), 1: move, 2: release
							switch (action.Type) {
								case 0:
									// ActionId picks the tool for the new stroke; an id outside 0
									// to 4 keeps whichever tool was selected before.
									switch (action.ActionId) {
										case 0:
											player.SelectTool(new Scroll(player));
											break;
										case 1:
											player.SelectTool(new Pen(player));
											break;
										case 2:
											player.SelectTool(new Erase(player));
											break;
										case 3:
											player.SelectTool(new Glow(player));
											break;
										case 4:
											player.SelectTool(new Straight(player));
											break;
									}
									player.DropFinger(action.X, action.Y, action.P);
									break;
								case 1:
									// Move actions carry the resource and extra data, which are
									// pushed into the current tool before the finger moves.
									player.SelectedTool().SetRefererRes(action.ResId);
									player.SelectedTool().SetExtraData(action.ExtData);
									player.MoveFinger(action.X, action.Y, action.P);
									break;
								case 2:
									player.PickFinger();
									break;
							}

							// Removed only after its handling completes, so each action is drawn
							// once.
							actions.remove(0);
						}
					} catch (Exception ignored) {
					}
					DrawFrames();
				}
			}, 1);
		}
	}

	private void InitPlayer() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		assert bundle != null;
		String epaFile = bundle.getString("EPAFile");

		choiceFile = new File(epaFile);

		// A null result means the file was rejected; the toast then reports an invalid EPA
		// version.
		this.dotEPAFactory = DotEPAFactory.parseEPAFile(choiceFile);

		if (this.dotEPAFactory == null) {
			Toast.makeText(this, "Invalid EPA Version", Toast.LENGTH_SHORT).show();
			this.finish();
			return;
		}

		EPAOverlay backgroundBitmapData = dotEPAFactory.getOverlay(1);
		Bitmap backgroundBitmap = BitmapFactory.decodeByteArray(backgroundBitmapData.BinaryData, 0, backgroundBitmapData.BinaryData.length);
		try {
			// If initialisation throws, player stays null and only the stack trace is printed.
			this.player = Player.init(backgroundBitmap, Play_View);
		} catch (Exception e) {
			e.printStackTrace();
		}

		EPAOverlay amrData = dotEPAFactory.getOverlay(2);
		this.actions = (ArrayList<EPAAction>) dotEPAFactory.getEPAAction().clone();

		// A null result means the audio could not be written or prepared; Play and Pause then do
		// nothing.
		this.mediaPlayer = playAmr(amrData.BinaryData);
	}

	private void Play() {
		if (this.mediaPlayer != null) {
			this.mediaPlayer.start();
		}
	}

	private void Replay() {
		if (this.mediaPlayer != null)
			ReInitPlayer();
	}

	private void ReInitPlayer() {
		// Each rewind starts a new Timer once the seek is done, as the position reads the old one
		// until then; it replaces one that has not yet reached the end.
		this.mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
			@Override
			public void onSeekComplete(MediaPlayer mp) {
				StartDurationTimer();
			}
		});
		this.mediaPlayer.seekTo(0);
		isEnded = false;

		// Restores every action, clears the drawing and scrolls the canvas back to its origin, so
		// strokes are replayed from the first action.
		this.actions = (ArrayList<EPAAction>) this.dotEPAFactory.getEPAAction().clone();
		this.player.Reset();
		this.player.getPainterRender().scrollTo(0, 0);
	}

	private void StartDurationTimer() {
		// Created on the calling main thread; the timer thread sends it messages because the title
		// can only be changed on that thread, and what 1 also pauses playback.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				Play_Actionbar_Title.setText(msg.obj.toString());
				if (msg.what == 1) {
					Pause();
				}
			}
		};

		// Converts milliseconds to whole minutes and seconds: 125400 ms gives 125 s, so Minute is
		// 2 and the remaining seconds 5, each passed through HttpUtil.padLeft with width 2.
		long duration = mediaPlayer.getDuration() / 1000;
		int Minute = (int) (duration / 60);
		duration = duration % 60;
		final String durationText = HttpUtil.padLeft("" + Minute, 2) + ":" + HttpUtil.padLeft("" + duration, 2);

		if (durationTimer != null)
			durationTimer.cancel();
		final Timer timer = durationTimer = new Timer();
		TimerTask task = new TimerTask() {
			public void run() {
				long current = mediaPlayer.getCurrentPosition() / 1000;
				int Minute = (int) (current / 60);
				current = current % 60;
				String currentText = HttpUtil.padLeft("" + Minute, 2) + ":" + HttpUtil.padLeft("" + current, 2);

				Message message = new Message();
				// The end is detected by comparing second texts. With a 125.4 s clip, a tick that
				// reads 125000 ms already matches and pauses, and the timer cancels itself.
				if (currentText.equals(durationText)) {
					message.what = 1;
					isEnded = true;
					timer.cancel();
				}
				message.obj = currentText + "/" + durationText;
				handler.sendMessage(message);
			}
		};

		// The first tick runs at once, then one runs every 1000 ms.
		timer.schedule(task, 0, 1000);
	}

	public void Pause() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
			Play_Pause.setVisibility(View.VISIBLE);
		}
	}

	public void Stop() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		// With the list emptied, a running DrawFrames loop keeps polling but draws nothing more.
		this.actions.clear();
	}

	private MediaPlayer playAmr(byte[] soundByteArray) {
		MediaPlayer player;
		try {
			// The audio bytes are written to a temp file in the directory named by a string
			// resource, because MediaPlayer is given a file descriptor rather than a byte array.
			File tempAmr = File.createTempFile("amr", "amr", new File(getString(R.string.String_Application_Var_Temp)));
			tempAmr.deleteOnExit();
			FileOutputStream fos = new FileOutputStream(tempAmr);
			fos.write(soundByteArray);
			fos.close();

			player = new MediaPlayer();
			FileInputStream fis = new FileInputStream(tempAmr);
			FileDescriptor fd = fis.getFD();

			// The descriptor is handed over before the input stream is closed, and prepare then
			// loads the audio synchronously; any IOException along the way makes the method return
			// null.
			player.setDataSource(fd);
			fis.close();
			player.prepare();
		} catch (IOException ex) {
			player = null;
		}
		return player;
	}

	/**
	 * Writes the background overlay as a PNG to the fixed temp-background path and returns that
	 * path for the re-record screen, or null when the file cannot be made; any earlier file there
	 * is replaced.
	 */
	private String draw() {
		// The background is decoded again from overlay 1 rather than taken from the Player.
		Bitmap snapShot = BitmapFactory.decodeByteArray(dotEPAFactory.getOverlay(1).BinaryData, 0, dotEPAFactory.getOverlay(1).BinaryData.length);
		FileOutputStream compressingStream = null;

		String TempBackground = getString(R.string.String_Application_Var_TempBackground);
		File file = new File(TempBackground);

		if (file.exists()) {
			if (!file.delete())
				finish();
		}
		try {
			file.getParentFile().mkdirs();
			if (!file.createNewFile())
				finish();
			compressingStream = new FileOutputStream(file);
		} catch (IOException ignored) {
			finish();
			return null;
		}

		// For PNG the quality value 100 has no effect, since the format is lossless.
		if (!snapShot.compress(Bitmap.CompressFormat.PNG, 100, compressingStream))
			finish();
		// The decoded bitmap is recycled once written, because only the file path is passed on.
		snapShot.recycle();
		try {
			compressingStream.close();
		} catch (IOException e) {
			finish();
		}
		return TempBackground;
	}
}
