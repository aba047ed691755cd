package com.ch.weilesson.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.ch.weilesson.R;

/*
 * 启动页面
 */

public class SplashActivity extends Activity {
    private ImageView Splash_Icon;
    private String object;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        object = getIntent().getStringExtra("object");
        // A non-empty "object" extra skips the splash and forwards the JSON to SnapActivity. Only
        // the other branch sets up Splash_Icon.
        if(object == null || object.equals("")) {

            setContentView(R.layout.activity_splash);

            Splash_Icon = (ImageView) findViewById(R.id.Splash_Icon);
            Splash_Icon.setBackgroundResource(R.drawable.splash_icon);

            /*创建一个延迟跳转Runnable*/
            Handler handler = new Handler();
            // Opens the list after 2000 ms.
            handler.postDelayed(new JumpToListActivity(), 2000);
        }else{
            Intent intent = new Intent(SplashActivity.this, SnapActivity.class);
            intent.putExtra("object", object);
            startActivity(intent);

            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Repeats the onCreate check because Splash_Icon is only assigned when the splash is
        // shown.
        if(object == null || object.equals("")) {
            AnimationDrawable anim = (AnimationDrawable) Splash_Icon.getBackground();
            if (anim != null) {
                anim.start();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if(object == null || object.equals("")) {
            AnimationDrawable anim = (AnimationDrawable) Splash_Icon.getBackground();
            if (anim != null) {
                anim.stop();
            }
        }
    }

    public class JumpToListActivity implements Runnable {
        @Override
        public void run() {
            // Left with back before the delay: the list is not opened.
            if (isFinishing()) return;
            Intent intent = new Intent(SplashActivity.this, ListActivity.class);
            startActivity(intent);

            // Follows startActivity so the app's switch animations replace the default transition.
            overridePendingTransition(R.anim.application_switchin, R.anim.application_switchout);
            finish();
        }
    }
}
