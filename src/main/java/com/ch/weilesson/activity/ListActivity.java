/*
 * Shows the lesson files found in the app's storage folder as items in a flowing layout, and
 * handles the user's actions on them. onCreate looks up the views, then checks for camera, audio
 * and storage permission. Only when all three are held does isAUTHORISE become true, which creates
 * the temporary folder and lets ListEPAs rebuild the list, as it does again on each resume. Each
 * item carries its parsed lesson as a view tag, which the preview, rename and upload handlers read
 * back. Network work runs on plain threads and reports back through a Handler created on the UI
 * thread. A newly entered cloud address is saved to shared preferences only after testUrl gets an
 * HTTP 200 from it.
 */
package com.ch.weilesson.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ch.weilesson.R;
import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.util.FlowLayout;
import com.ch.weilesson.util.HttpUtil;
import com.ch.weilesson.util.UrlDefault;
import com.ch.weilesson.util.WeiboDialogUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

public class ListActivity extends Activity {

    private Dialog mWeiboDialog;
    private TextView List_Actionbar_Actions_Add;
    private ImageView List_Actionbar_Logo;
    private LinearLayout List_FloatingMenu_Selection;

    private TextView List_Actionbar_Actions_Settings;
    private FlowLayout List_Items;
    private TextView List_Actionbar_Actions_Finesh;
    /**
     * Cloud address that setUpTheWebsite reads from preferences and inputOk then normalises.
     */
    private String url;
    /**
     * Written only by myRequestPermission and onRequestPermissionsResult; while it is false,
     * ListEPAs leaves the list untouched.
     */
    boolean isAUTHORISE = false;
    private static final int NOT_NOTICE=2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list);
        // Must run before anything else here, since every later step uses the view fields it
        // fills.
        findViews();



        // onStart and onStop cast this background to AnimationDrawable, so the resource has to be
        // a frame animation.
        List_Actionbar_Logo.setBackgroundResource(R.drawable.application_actionbar_logo);

        initPhotoError();
        // When the permissions are already held, this lists the files at once and onResume lists
        // them again; ListEPAs clears the layout first, so items are not doubled.
        myRequestPermission();
        initEvents();
    }

    /**
     * 允许使用照相机
     */
    private void initPhotoError() {
        // On Android N and later, installs a VM policy built from a fresh builder in place of the
        // current one; the detectFileUriExposure call comes after build, so it is not part of that
        // policy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }

    }

    /**
     * 申请权限
     */
    private void myRequestPermission() {

        // All three permissions must be granted; if any one is missing, all three are requested
        // again together.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
            isAUTHORISE = true;
            initFile();
            ListEPAs();

        } else {
            isAUTHORISE = false;
            // Request code 1 is matched in onRequestPermissionsResult and is also used by
            // local_OnTouch, so a grant from either path runs initFile and ListEPAs.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if(requestCode==1){
            // Counts granted results. For example, camera and audio granted but storage refused
            // gives nums 2 of 3, which takes the failure branch.
            int nums=0;

            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED){
                    nums++;
                }
            }

            // An empty permissions array means the request was cancelled, so it counts as refused.
            if(permissions.length>0&&nums==permissions.length){
                isAUTHORISE = true;
                initFile();
                ListEPAs();
            }else{
                isAUTHORISE = false;
                // The granted count is appended to the message, so the example above shows the
                // text followed by 2.
                Toast.makeText(this, "授权失败，请到[设置->应用管理->权限]中授权！" + nums, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Restarts the logo animation each time the activity becomes visible; onStop stops it
        // again.
        AnimationDrawable anim = (AnimationDrawable) List_Actionbar_Logo.getBackground();
        assert anim != null;
        anim.start();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the list on every resume, so renames, deletions and new recordings made in
        // other screens show up.
        ListEPAs();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AnimationDrawable anim = (AnimationDrawable) List_Actionbar_Logo.getBackground();
        assert anim != null;
        anim.stop();
    }

    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    private void initEvents() {
        List_Actionbar_Actions_Add.setOnTouchListener(add_OnTouch);
        List_Actionbar_Actions_Settings.setOnTouchListener(settings_OnTouch);
        List_Actionbar_Actions_Finesh.setOnTouchListener(Finesh_OnTouch);
        List_FloatingMenu_Selection.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Acts only on ACTION_DOWN; local_OnTouch always returns true, so the press is
                // consumed whether or not permissions were held.
                return event.getAction() == MotionEvent.ACTION_DOWN && local_OnTouch();
            }
        });

    }


    private  void initFile(){
        // mkdirs also creates any missing parent folders, and simply returns false when the folder
        // already exists.
        File file = new File("/sdcard/data/wlesson/tmp");
        file.mkdirs();
    }


    private void findViews() {
        List_Actionbar_Actions_Add = (TextView) findViewById(R.id.List_Actionbar_Actions_Add);
        List_Actionbar_Logo = (ImageView) findViewById(R.id.List_Actionbar_Logo);
        List_FloatingMenu_Selection = (LinearLayout) findViewById(R.id.List_FloatingMenu_Selection);

        List_Actionbar_Actions_Settings = (TextView) findViewById(R.id.List_Actionbar_Actions_Settings);

        List_Items = (FlowLayout) findViewById(R.id.List_Items);
        List_Actionbar_Actions_Finesh = (TextView) findViewById(R.id.List_Actionbar_Actions_Finesh);

    }

    public void ListEPAs() {
        if (isAUTHORISE) {
            // Clears earlier items so repeated calls do not duplicate entries.
            List_Items.removeAllViews();
            File storagePath = new File(getString(R.string.String_Application_Var_Storage));

            if (storagePath.exists()) {
                File[] files = storagePath.listFiles();
                // Without read access the folder lists as null, and nothing is shown.
                for (int i = 0; files != null && i < files.length; i++) {
                    if (!files[i].isDirectory()) {
                        String filename = files[i].getName();
                        if (filename.endsWith(".epa")) {
                            // Strips the four-character extension for the label, so lesson1.epa is
                            // shown as lesson1.
                            filename = filename.substring(0, filename.length() - 4);
                            // The stub is added first because inflate needs a parent; it replaces
                            // itself there with the item layout and returns that view.
                            ViewStub oView = new ViewStub(this, R.layout.activity_list_item);
                            this.List_Items.addView(oView);
                            View item = oView.inflate();
                            TextView Duration = (TextView) item.findViewById(R.id.List_Items_Item_Duration);
                            TextView Label = (TextView) item.findViewById(R.id.List_Items_Item_Label);
                            ImageView Preview = (ImageView) item.findViewById(R.id.List_Items_Item_Preview);
                            ImageView Upload = (ImageView) item.findViewById(R.id.List_Items_Item_Upload);
                            Preview.setOnClickListener(Preview_OnClick);
                            Label.setOnClickListener(Label_OnClick);
                            Upload.setOnTouchListener(Upload_OnTouch);
                            Label.setText(filename);
                            DotEPAFactory epaFile = DotEPAFactory.parseEPAFile(files[i]);
                            // A file that is not a whole lesson is left out.
                            if (epaFile == null) {
                                List_Items.removeView(item);
                                continue;
                            }
                            // Decodes the stored image bytes into the preview; parseEPAFile
                            // returning non-null is what makes the overlay lookup here reachable.
                            byte[] bitmapData = epaFile.getOverlay(3).BinaryData;//第四个是缩略图
                            Bitmap snapshot = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
                            // RecordLength is in milliseconds. For example, 125000 gives 125
                            // seconds, so dur_m is 2 and dur_s is 5, each then padded to two
                            // characters by padLeft.
                            int dur_m = epaFile.getHead().RecordLength / 1000 / 60;
                            int dur_s = epaFile.getHead().RecordLength / 1000 % 60;
                            String dur = HttpUtil.padLeft(dur_m + "", 2) + ":" + HttpUtil.padLeft(dur_s + "", 2);
                            Preview.setImageBitmap(snapshot);
                            Duration.setText(dur);
                            // The same parsed lesson is tagged on all three views, so each click
                            // or touch handler can read it back with getTag.
                            Upload.setTag(epaFile);
                            Preview.setTag(epaFile);
                            Label.setTag(epaFile);
                        }
                    }
                }
            }
        }
    }

    private View.OnTouchListener add_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            // The handler acts on press rather than on release.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                // Reads the stored address, falling back to the default, and writes it back so the
                // preference always holds a value.
                SharedPreferences spf = getSharedPreferences(UrlDefault.PREFS_NAME.getUrl(), MODE_PRIVATE);
                String url = spf.getString("url", UrlDefault.DEFAULT_URL.getUrl());
                spf.edit().putString("url", url).commit();

                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri.parse(url);
                intent.setData(content_url);
                // Opens the address with ACTION_VIEW, which normally hands it to a browser, and
                // then closes this list.
                startActivity(intent);
                ListActivity.this.finish();
                result = true;

            }
            return result;

        }
    };
    private View.OnTouchListener settings_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            boolean result = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                setUpTheWebsite();
                result = true;
            }
            return result;

        }
    };
    private View.OnTouchListener Finesh_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Unlike the other handlers, this one finishes on any touch action and reports the
            // event as not consumed.
            finish();
            return false;
        }
    };

    private View.OnClickListener Preview_OnClick = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            DotEPAFactory epaFile = (DotEPAFactory) view.getTag();
            // PlayActivity receives only the absolute path under the EPAFile key and has to parse
            // the file itself.
            String epaPath = epaFile.getParsedFile().getAbsolutePath();
            Intent intent = new Intent(ListActivity.this, PlayActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("EPAFile", epaPath);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    };
    private View.OnClickListener Label_OnClick = new View.OnClickListener() {

        @Override
        public void onClick(final View view) {
            AlertDialog.Builder rename=new AlertDialog.Builder(ListActivity.this);
            final EditText input = new EditText(ListActivity.this);
            input.setHint("新文件名");
            rename.setView(input);
            rename.setTitle("重命名");


            rename.setPositiveButton("确定",new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    DotEPAFactory epaFile = (DotEPAFactory) view.getTag();

                    // The new name is typed text plus .epa in a fixed folder, so empty input gives
                    // a file named just .epa; the result of renameTo is not checked.
                    epaFile.getParsedFile().renameTo(new File("/sdcard/data/wlesson/" + input.getText() + ".epa"));
                    // Rebuilds the list so the label and tags reflect the renamed file.
                    ListEPAs();
                }
            });
            rename.setNegativeButton("取消",null);
            rename.show();


        }
    };
    private View.OnTouchListener Upload_OnTouch = new View.OnTouchListener() {

        @Override
        public boolean onTouch(final View view, MotionEvent event) {
            boolean result = false;
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                final ProgressDialog progressDialog = new ProgressDialog(ListActivity.this);
                progressDialog.setTitle("上传中");
                progressDialog.setMessage("正在上传到服务器中");
                // The dialog cannot be cancelled; only the posted runnables below dismiss it.
                progressDialog.setCancelable(false);
                progressDialog.show();
                // Created on the UI thread inside the touch handler, so the runnables posted from
                // the worker thread run on the UI thread and may touch views.
                final Handler han = new Handler();
                Thread post = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final DotEPAFactory dotEPAFactory = (DotEPAFactory) view.getTag();
                        // The fifth overlay of the lesson holds its upload address as bytes,
                        // turned into text with the platform default charset.
                        String postUrl = new String(dotEPAFactory.getOverlay(4).BinaryData);
                        // An empty address means no upload target was recorded in the file.
                        if (postUrl.isEmpty()) {
                            //没有读到已配置的URL
                            han.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    Toast.makeText(ListActivity.this, "无法执行上传操作", Toast.LENGTH_SHORT).show();
                                }
                            });
                        } else {
                            // The local file is deleted only inside the later posted runnable,
                            // once the platform took it. The list is then rebuilt so the deleted
                            // item disappears.
                            final String reply = HttpUtil.sendFile(postUrl, dotEPAFactory.getParsedFile());
                            han.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    if (reply != null)
                                        dotEPAFactory.getParsedFile().delete();
                                    ListEPAs();
                                }
                            });
                        }
                    }
                });
                post.start();
                result = true;
            }

            return result;

        }
    };

    private boolean local_OnTouch() {
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED ){
            // Runs the same three-permission check as myRequestPermission before opening the local
            // selection screen.
            Random ra = new Random();
            Intent intent = new Intent(this, SelectLocalActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("PostUrl", "https://www.courseware.example/service/com.ch.exam.courseware.CourseWareService?_cmd=uploadScreenCapture");
            // The title is ee followed by a random number from 0 to 99.
            bundle.putString("Title", "ee" + ra.nextInt(100));
            bundle.putString("bg_url", "https://www.courseware.example/courseware/coursewareBG.jsp");
            intent.putExtras(bundle);
            startActivity(intent);

        } else {
            // Reuses request code 1, so granting here also lists the lesson files.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }
        return true;
    }

    private void setUpTheWebsite() {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        SharedPreferences spf = getSharedPreferences(UrlDefault.PREFS_NAME.getUrl(), MODE_PRIVATE);
        // Loads the saved address, or the default, and stores it back before showing it for
        // editing.
        url = spf.getString("url", UrlDefault.DEFAULT_URL.getUrl());
        spf.edit().putString("url", url).commit();

        final EditText inputServer = new EditText(ListActivity.this);
        inputServer.setLayoutParams(layoutParams);
        inputServer.setPadding(15, 5, 15, 5);
        inputServer.setText(url);
        inputServer.setInputType(InputType.TYPE_CLASS_TEXT);
        AlertDialog.Builder builder = new AlertDialog.Builder(ListActivity.this);
        builder.setTitle("输入云平台").setIcon(
                android.R.drawable.ic_dialog_info).setView(
                inputServer);
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The typed text is passed on unchecked; inputOk normalises it and testUrl decides
                // whether it gets saved.
                inputOk(inputServer.getText().toString(), false);
            }
        });
        builder.show();

    }

    /**
     * 对输入值进行处理
     *
     * @param urls    地址
     * @param isLogin 是否登录成功
     */
    public void inputOk(String urls, boolean isLogin) {
        url = urls;
        //实验是不是齐齐全全的
        if (!url.endsWith("/"))
            url += "/";
        else {
            if (url.endsWith("//"))
                url = url.substring(0, url.length() - 1);
        }

        // The loading dialog is kept in a field so that the runnables posted by testUrl can
        // dismiss it.
        mWeiboDialog = WeiboDialogUtils.createLoadingDialog(this,
                "连接中...");
        mWeiboDialog.show();
        testUrl(url, isLogin);
    }

    /**
     * 检测地址连接成功与否
     *
     * @param url 地址
     */
    public void testUrl(final String url, boolean isLogin) {

        // testUrl is reached from a dialog button, so this Handler is bound to the UI thread and
        // the posted runnables can show toasts.
        final Handler han = new Handler();
        Thread thr = new Thread(new Runnable() {

            @Override
            public void run() {


                try {
                    // Probes the normalised address joined with the test path; the request runs on
                    // a worker thread, away from the UI thread.
                    URL u = new URL(url+UrlDefault.TEST_URL.getUrl());
                    HttpURLConnection urlConnection = (HttpURLConnection) u.openConnection();
                    // Any status other than 200 counts as failure, and the address is not saved.
                    if (urlConnection == null || urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        han.post(new Runnable() {

                            @Override
                            public void run() {
                                mWeiboDialog.dismiss();
                                Toast.makeText(ListActivity.this,
                                        "连接失败，请设置为云平台的连接地址！", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });
                    } else {
                        han.post(new Runnable() {

                            @Override
                            public void run() {

                                mWeiboDialog.dismiss();
                                // Only this branch saves the address, and only after the probe
                                // answered 200.
                                getSharedPreferences(UrlDefault.PREFS_NAME.getUrl(), MODE_PRIVATE).edit().putString("url", url).commit();
                                Toast.makeText(ListActivity.this,
                                        "设置成功", Toast.LENGTH_SHORT)
                                        .show();
                            }
                        });

                    }
                } catch (Exception e) {

                    // Covers a malformed address or a connection failure; the dialog is dismissed
                    // by the finally block rather than here.
                    han.post(new Runnable() {

                        @Override
                        public void run() {
                            Toast.makeText(ListActivity.this,
                                    "连接失败，请设置为云平台的连接地址！", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    });
                } finally {
                    // Runs on every path, so the loading dialog is dismissed even after an
                    // exception; on the two response paths it is dismissed a second time.
                    han.post(new Runnable() {

                        @Override
                        public void run() {
                            mWeiboDialog.dismiss();
                        }
                    });
                }
            }
        });
        thr.start();
    }

}
