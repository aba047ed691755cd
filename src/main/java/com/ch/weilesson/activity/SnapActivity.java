package com.ch.weilesson.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Picture;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;

import com.ch.weilesson.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/*
 * 应用唤起界面
 */

public class SnapActivity extends Activity {

    /**
     * An empty BackgroundUrl means there is no page to capture, and the user picks a local image
     * instead.
     */
    private String BackgroundUrl = "";
    private String PostUrl;
    /**
     * Limits snapshot scheduling to the first onPageFinished of a load, so redirects or repeated
     * finishes are ignored.
     */
    private boolean isFirst;
    private WebView Snap_Snapview = null;
    private ImageView Snap_Loading_Icon;
    private String PostTitle = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_snap);

        isFirst = true;

        getUriData();

        // Must run after getUriData, since it compares file names against PostTitle.
        judgeTitle();

        findViews();
    }

    private void judgeTitle() {
        //判断本地是否已存在同名文件
        File storagePath = new File(getString(R.string.String_Application_Var_Storage));
        if (storagePath.exists()) {
            File[] files = storagePath.listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                if (!files[i].isDirectory()) {
                    String filename = files[i].getName();
                    if (filename.endsWith(".epa")) {
                        // Drops the 4-character ".epa" suffix, so "lesson.epa" gives "lesson".
                        final String finalFilename = filename.substring(0, filename.length() - 4);
                        final String absolutePath = files[i].getAbsolutePath();
                        if (finalFilename.equals(PostTitle)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setIcon(android.R.drawable.ic_dialog_info);
                            builder.setTitle("本地已存在同名文件");
                            builder.setCancelable(false);
                            builder.setMessage("您输入的文件名本地已存在，请对该文件做以下操作");
                            builder.setPositiveButton("播放", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            Intent intent = new Intent(SnapActivity.this, PlayActivity.class);
                                            Bundle bundle = new Bundle();
                                            bundle.putString("EPAFile", absolutePath);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                            );

                            // A null listener just closes the dialog, keeping PostTitle so the
                            // recording reuses the existing name.
                            builder.setNeutralButton("覆盖录制", null);
                            builder.setNegativeButton("重新输入", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    //重新输入对话框
                                    AlertDialog.Builder rename = new AlertDialog.Builder(SnapActivity.this);
                                    final EditText input = new EditText(SnapActivity.this);
                                    input.setHint(finalFilename);
                                    rename.setView(input);
                                    rename.setTitle("重新输入文件名");
                                    rename.setCancelable(false);
                                    rename.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // The typed text replaces PostTitle as is. The hint is
                                            // not text, so an empty entry gives an empty title.
                                            PostTitle = input.getText().toString();
                                        }
                                    });
                                    rename.show();
                                }
                            });
                            builder.show();
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        AnimationDrawable anim = (AnimationDrawable) Snap_Loading_Icon.getBackground();
        if (anim != null) {
            anim.start();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Runs on every focus gain and reloads the page. isFirst limits the capture to the first
        // finished load.
        if (hasFocus) initBackground();
    }

    @Override
    protected void onStop() {
        super.onStop();

        AnimationDrawable anim = (AnimationDrawable) Snap_Loading_Icon.getBackground();
        if (anim != null) {
            anim.stop();
            // Leaving the screen ends the activity whenever the loading animation is present.
            // isFirst is reset so a later load could capture again.
            finish();
        }
        isFirst = true;
    }

    private void initBackground() {
        // With no background URL, PostUrl and Title are handed to local image selection and this
        // screen closes.
        if (BackgroundUrl.equals("")) {
            Intent intent = new Intent(SnapActivity.this, SelectLocalActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("PostUrl", PostUrl);

            bundle.putString("Title", PostTitle);
            intent.putExtras(bundle);
            startActivity(intent);

            finish();
        } else {
            //截屏一张背景截图，并进行缓存，并保存到本地
            Snap_Snapview.loadUrl(BackgroundUrl);
            Snap_Snapview.getSettings().setJavaScriptEnabled(true);
            Snap_Snapview.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(final WebView view, final String url) {
                    super.onPageFinished(view, url);
                    if (isFirst) {
                        Handler han = new Handler();
                        // The 3000 ms delay gives the page time to render before the capture.
                        han.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                Picture snapShotRaw = view.capturePicture();

                                /*单独取webview截屏*/
                                Bitmap snapShot = Bitmap.createBitmap(
                                        snapShotRaw.getWidth(),
                                        snapShotRaw.getHeight(),
                                        Bitmap.Config.ARGB_8888
                                );
                                Canvas canvas = new Canvas(snapShot);
                                snapShotRaw.draw(canvas);

                                //保存bitmap产生的本地图片
                                String TempBackground = getString(R.string.String_Application_Var_TempBackground);
                                File file = new File(TempBackground);
                                // The file is deleted and recreated so no older background
                                // survives. Any file error ends the activity without opening
                                // DrawActivity.
                                if (file.exists() && !file.delete()) {
                                    finish();
                                    return;
                                }

                                FileOutputStream compressingStream;
                                try {
                                    file.getParentFile().mkdirs();
                                    if (!file.createNewFile()) {
                                        finish();
                                        return;
                                    }
                                    compressingStream = new FileOutputStream(file);
                                } catch (IOException e) {
                                    finish();
                                    return;
                                }

                                // PNG is lossless, so the compressor ignores the quality value of
                                // 100.
                                if (!snapShot.compress(Bitmap.CompressFormat.PNG, 100, compressingStream)) {
                                    finish();
                                    return;
                                }
                                // The pixels are freed once written, before handing off to
                                // DrawActivity.
                                snapShot.recycle();
                                try {
                                    compressingStream.close();
                                } catch (IOException e) {
                                    finish();
                                    return;
                                }

                                Intent intent = new Intent(SnapActivity.this, DrawActivity.class);
                                Bundle bundle = new Bundle();
                                // Same keys as SelectLocalActivity sends to DrawActivity.
                                bundle.putString("Snap", TempBackground);
                                bundle.putString("PostUrl", PostUrl);

                                bundle.putString("Title", PostTitle);
                                intent.putExtras(bundle);
                                startActivity(intent);

                                finish();
                            }
                        }, 3000);
                    }

                    // Set after any finished load, so only the first one schedules a capture.
                    isFirst = false;
                }
            });
        }
    }

    private void findViews() {
        Snap_Snapview = (WebView) findViewById(R.id.Snap_Snapview);
        assert BackgroundUrl != null;
        Snap_Loading_Icon = (ImageView) findViewById(R.id.Snap_Loading_Icon);
        Snap_Loading_Icon.setBackgroundResource(R.drawable.snap_loading_icon);
    }

    private void getUriData() {
        Intent callIntent = getIntent();
        Uri uri = callIntent.getData();
        if (uri != null && uri.getScheme().toLowerCase(Locale.CHINA).equals("edupaint")) {
            byte[] base64Byte = Base64.decode(uri.toString().substring(11), Base64.DEFAULT);
            String jsonRaw = new String(base64Byte, Charset.defaultCharset());

            JSONTokener jsonParser = new JSONTokener(jsonRaw);
            JSONObject data = null;
            try {
                data = (JSONObject) jsonParser.nextValue();

                Log.d("data", "" + data);
                // bg_url and post_url are required and title is optional. If bg_url is missing or
                // the JSON fails to parse, BackgroundUrl stays empty, which leads to local image
                // selection.
                BackgroundUrl = data.getString("bg_url");
                PostUrl = data.getString("post_url");
                if (data.has("title")) {
                    PostTitle = data.getString("title");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            String object = callIntent.getStringExtra("object");
            if(object != null && !object.equals("")) {
                try {
                    JSONObject data = new JSONObject(object);
                    BackgroundUrl = data.getString("bg_url");
                    PostUrl = data.getString("post_url");
                    // Here title is required. If it is missing, bg_url and post_url are already
                    // kept and PostTitle stays empty.
                    PostTitle = data.getString("title");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
