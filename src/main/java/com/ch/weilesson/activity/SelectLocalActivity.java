package com.ch.weilesson.activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.ContextThemeWrapper;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.ch.weilesson.R;
import com.ch.weilesson.util.GetImageAbsolutePath;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/*
 * 本地图片上传界面
 */

public class SelectLocalActivity extends Activity {
    /**
     * TmpImageFile receives the camera shot or a copy of the gallery pick and is the crop input.
     * PaintBack is the crop output handed to DrawActivity.
     */
    private File ImageTempDir, TmpImageFile;// 临时文件保存位置
    private File PaintBack;

    boolean flag = false;

    private String postUrl, title;

    /**
     * 拍照获取照片
     */
    private final static int CAMERA = 3023;
    /**
     * 相册获取照片
     */
    private final static int PHOTO_PICKED = 3021;
    /**
     * Request codes tell onActivityResult which step finished. CAMERA and PHOTO_PICKED lead to
     * cropping, and CROP_IMAGE leads to drawing.
     */
    private final static int CROP_IMAGE = 3025;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectlocal);

        initData();

        initPhotoError();

        // All three permissions must already be held to go straight to the picker. Otherwise the
        // flow resumes in onRequestPermissionsResult with request code 1.
        if ((ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED)
                && (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED)) {
            createFile();
            doPickPhotoAction();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest
                            .permission.WRITE_EXTERNAL_STORAGE}, 1);
        }
    }

    private void initPhotoError() {
        // android 7.0适配
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();
    }


    private void doPickPhotoAction() {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            Toast.makeText(SelectLocalActivity.this, "请插入SD卡", Toast.LENGTH_LONG).show();
        } else {
            String[] items = new String[] { "从相机", "从相册" };

            Context dialogContext = new ContextThemeWrapper(this, android.R.style.Theme_Light);
            String cancel = "返回";
            ListAdapter adapter = new ArrayAdapter<String>(dialogContext,
                    android.R.layout.simple_list_item_1, items);

            AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext);

            builder.setTitle("请选择本地图片来源");

            // -1 preselects nothing. Any choice closes the dialog before starting the camera or
            // gallery.
            builder.setSingleChoiceItems(adapter, -1,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            dialog.dismiss();

                            switch (which) {
                                case 0:
                                    doTakePhoto();
                                    break;
                                case 1:
                                    doPickPhotoFromGallery();
                                    break;
                            }
                        }

                    });

            // Both the back button and cancelling the dialog finish the activity, so it never
            // stays open with no choice pending.
            builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    SelectLocalActivity.this.finish();
                }
            });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    SelectLocalActivity.this.finish();
                }
            });

            builder.create().show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        // 1 matches the request code used in onCreate. i counts the granted entries and is shown
        // in the failure toast.
        if (requestCode == 1) {
            int i = 0;
            for (int a = 0; a < permissions.length; a++) {
                if (results[a] == PackageManager.PERMISSION_GRANTED) {
                    i++;
                }
            }
            // An empty array means the request was cancelled, so it counts as refused.
            if (permissions.length > 0 && i == permissions.length) {
                createFile();
                doPickPhotoAction();
            } else {
                Toast.makeText(this, "授权失败，请到[设置->应用管理->权限]中授权！" + i, Toast.LENGTH_SHORT).show();
            }
        }
    }

    // 从相册中获取本地图片
    private void doPickPhotoFromGallery() {
        try {
            Intent intent = getPhotoPickIntent();
            startActivityForResult(intent, PHOTO_PICKED);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SelectLocalActivity.this, "没有找到图片", Toast.LENGTH_SHORT).show();
        }
    }

    //实现真正跳转到相机拍照
    private void doTakePhoto() {
        try {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The camera writes the full image into TmpImageFile, so createFile must have run
            // first, which both paths to the dialog ensure.
            Uri imageUri = Uri.fromFile(TmpImageFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, CAMERA);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(SelectLocalActivity.this, "没有找到图片", Toast.LENGTH_SHORT).show();
        }
    }

    private void createFile() {
        try {
            //保存产生的本地图片
            PaintBack = new File(getString(R.string.String_Application_Var_TempBackground));
            // PaintBack is recreated empty each time, and its folder also holds the temp file. Any
            // failure ends the activity, since later steps need both files.
            if (PaintBack.exists())
                PaintBack.delete();
            PaintBack.createNewFile();
            //temp image
            ImageTempDir = new File(PaintBack.getParent());
            ImageTempDir.mkdirs();
            TmpImageFile = File.createTempFile("tmp_", ".png", ImageTempDir);
        } catch (Exception e) {
            finish();
        }
    }

    private void initData() {
        Intent intent = getIntent();
        postUrl = intent.getStringExtra("PostUrl");
        title = intent.getStringExtra("Title");
    }

    public Intent getPhotoPickIntent() {
        Intent intent;
        // Before KitKat, ACTION_GET_CONTENT with an image type is used. From KitKat on,
        // ACTION_PICK on external MediaStore images is used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        }
        return intent;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancelled crop, ends the activity.
        if (resultCode != Activity.RESULT_OK)
            finish();
        else {
            switch (requestCode) {
                case PHOTO_PICKED: { // 图库
                    // 获取图片路径
                    File f = new File(GetImageAbsolutePath.getPath(SelectLocalActivity.this, data.getData()));
                    try {
                        // Copies the picked image into TmpImageFile so both sources reach the
                        // cropper through the same file. read returns -1 at end of stream, which
                        // stops the loop.
                        FileInputStream iStream = new FileInputStream(f);
                        FileOutputStream out = new FileOutputStream(TmpImageFile);
                        byte[] buffer = new byte[1024];
                        for (int c; (c = iStream.read(buffer)) > 0; ) {
                            out.write(buffer, 0, c);
                        }
                        out.flush();
                        out.close();
                        iStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On a copy failure the flow stops here and no crop is started.
                        finish();
                        return;
                    }
                    //剪切pic
                    doCropImage(); // 对图片进行裁剪处理
                }
                break;
                case CAMERA: {
                    doCropImage(); // 对图片进行裁剪处理
                }
                break;

                case CROP_IMAGE: {  //裁剪完成，跳转绘制界面
                    Intent intent = new Intent(SelectLocalActivity.this, DrawActivity.class);
                    Bundle bundle = new Bundle();
                    // PaintBack now holds the cropped image. The keys match those SnapActivity
                    // sends to DrawActivity.
                    bundle.putString("Snap", PaintBack.getAbsolutePath());
                    bundle.putString("PostUrl", postUrl);
                    bundle.putString("Title", title);
                    intent.putExtras(bundle);
                    startActivity(intent);
                    // TmpImageFile is only an intermediate and is removed once the next screen is
                    // started.
                    TmpImageFile.delete();
                    finish();
                }
                break;
            }
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    //对图片进行剪切
    private void doCropImage() {
        Uri uri = Uri.fromFile(TmpImageFile);
        Intent intent = new Intent("com.android.camera.action.CROP");
        if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N) {  //适配android7.0
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.setDataAndType(uri, "image/*");
        setCropParams(intent);
        startActivityForResult(intent, CROP_IMAGE);
    }

    /**
     * 设置裁剪参数
     */
    private void setCropParams(Intent intent) {
        intent.putExtra("noFaceDetection", true);
        // With return-data false, the cropper is asked to write the result to PaintBack through
        // EXTRA_OUTPUT rather than return bitmap data in the result intent.
        intent.putExtra("return-data", false);
        Uri myUri = Uri.fromFile(PaintBack);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, myUri);
    }
}
