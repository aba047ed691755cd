/*
 * Runs the screen where a user draws over a captured snapshot while a Painter records the session,
 * and then discards, saves or uploads the recording. The snapshot path, post URL and title arrive
 * as intent extras. On the first window focus, ConfigCanvas decodes the snapshot into a Painter
 * bound to the PainterRender view, and a once-a-second timer starts showing the recorder's
 * duration. Action-bar touch listeners move the recorder through READY, RECORDING and PAUSED and
 * swap the painter's tool, while three floating menus, kept mutually exclusive by visibility
 * flags, pick brush kind, color and thickness. Back, save and lifecycle handlers stop the recorder
 * into a .epa file named after the title under the storage path, then delete that file, keep it,
 * or parse and send it from a background thread.
 */
package com.ch.weilesson.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallato.AiER_Renderer.renderer.PainterRender;
import com.ch.weilesson.R;
import com.ch.weilesson.adapter.DotEPAFactory;
import com.ch.weilesson.painter.Erase;
import com.ch.weilesson.painter.Glow;
import com.ch.weilesson.painter.Painter;
import com.ch.weilesson.painter.Pen;
import com.ch.weilesson.painter.Recorder;
import com.ch.weilesson.painter.Scroll;
import com.ch.weilesson.painter.Straight;
import com.ch.weilesson.util.HttpUtil;
import com.ch.weilesson.util.ViewUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 绘图页面
 *
 */
public class DrawActivity extends Activity {
    /**
     * Set in onCreate and cleared by the first onWindowFocusChanged, so canvas setup and the
     * duration timer happen only on that first focus change.
     */
    private boolean isFirst;//是否首次进入
    /**
     * Set by onStop and never reset. Once true, every later onResume stops the recording into its
     * file, deletes the file and shows the dialog offering to record again.
     */
    private boolean isSecond;//是否第二次进入

    /**
     * 浮动菜单的是否可见状态
     */
    private boolean Draw_FloatingMenu_Property_Visible = false;
    /**
     * Each of the three menu openers clears the other two flags before setting its own, and each
     * menu item clears its own flag. Starting from all false, at most one of these flags is true
     * at a time.
     */
    private boolean Draw_FloatingMenu_Brush_Visible = false;
    private boolean Draw_FloatingMenu_Color_Visible = false;

    /**
     * 绘图属性
     */
    private int RememberColor = Color.RED;//默认颜色为红色
    /**
     * Thickness level: the thin, medium and bold items store 1, 2 and 3. Both remembered values
     * are copied into every new Pen, Glow, Straight or Erase tool, so a choice survives tool
     * switches; Scroll is created without them.
     */
    private int RememberBold = 2;//默认粗细为中
    /**
     * Created by ConfigCanvas from the snapshot. It stays null if the snapshot file cannot be
     * opened or Painter.init throws, and nearly every listener reaches the recorder and tool
     * through it.
     */
    private Painter painter;

    /**
     * Set in ConfigCanvas from the Snap extra. It is deleted after an upload starts, after a local
     * save attempt, and when the action-bar back button leaves at once.
     */
    private File TempSnapFile; //零时文件引用 便于删除

    /**
     * 各种控件
     */
    private TextView Draw_Actionbar_States_State;
    private TextView Draw_Actionbar_States_Save;
    private TextView Draw_Actionbar_Actions_Brush;
    private ImageView Draw_Actionbar_States_SS_Spliter;
    private TextView Draw_Actionbar_Actions_Erase;
    private TextView Draw_Actionbar_Actions_Drag;
    private TextView Draw_Actionbar_Duration;
    private TextView Draw_Important_Note;
    private TextView Draw_Actionbar_Actions_Color;
    private TextView Draw_Actionbar_Actions_Property;
    private TextView Draw_FloatingMenu_Property_Content_Medium;
    private TextView Draw_FloatingMenu_Property_Content_Thin;
    private TextView Draw_FloatingMenu_Property_Content_Bold;
    private LinearLayout Draw_FloatingMenu_Property;
    private LinearLayout Draw_FloatingMenu_Brush;
    private LinearLayout Draw_FloatingMenu_Color;
    private ImageView Draw_FloatingMenu_Color_Content_RGB_Red;
    private ImageView Draw_FloatingMenu_Color_Content_RGB_Green;
    private ImageView Draw_FloatingMenu_Color_Content_RGB_Blue;
    private ImageView Draw_FloatingMenu_Color_Content_WRK_White;
    private ImageView Draw_FloatingMenu_Color_Content_WRK_Grey;
    private ImageView Draw_FloatingMenu_Color_Content_WRK_Black;
    private ImageView Draw_FloatingMenu_Color_Content_CMY_Cyan;
    private ImageView Draw_FloatingMenu_Color_Content_CMY_Magenta;
    private ImageView Draw_FloatingMenu_Color_Content_CMY_Yellow;
    private TextView Draw_FloatingMenu_Brush_Content_Pen;
    private TextView Draw_FloatingMenu_Brush_Content_Line;
    private TextView Draw_FloatingMenu_Brush_Content_Straight;
    private TextView Draw_Actionbar_States_Back;

    /**
     * Drawing surface: passed to Painter.init as the render target and wired to canvas_OnTouch for
     * finger input.
     */
    private PainterRender Draw_Canvas;

    /**
     * Updates the duration label; cancelled in onDestroy.
     */
    private Timer durationTimer;

    /**
     * 控件触摸事件
     */

    //开始暂停记录
    private OnTouchListener state_OnTouch = new OnTouchListener() {
        // Cycles the recorder on each press: READY starts recording, RECORDING pauses and PAUSED
        // resumes. Any exception, including one from a null painter, is swallowed, and the press
        // is still reported as handled.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            try {
                switch (painter.getRecorder().getState()) {
                    case READY:
                        // Starting also makes the Save button and its spliter visible and selects
                        // the pen as the active tool, with the pen icon on the brush button.
                        painter.getRecorder().Start();//开始录制

                        //更改按钮状态
                        Drawable pauseicon = getResources().getDrawable(R.drawable.draw_floatingmenu_state_content_pause);
                        Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(pauseicon, null, null, null);
                        Draw_Actionbar_States_SS_Spliter.setVisibility(View.VISIBLE);
                        Draw_Actionbar_States_Save.setVisibility(View.VISIBLE);
                        Draw_Actionbar_Actions_Brush.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_brush_pen), null, null, null);
                        try {
                            // This highlight color marks the active tool among brush, erase and
                            // drag. The other two are set transparent so that only one shows as
                            // selected.
                            Draw_Actionbar_Actions_Brush.setBackgroundColor(Color.argb(255, 0, 159, 255));
                            Draw_Actionbar_Actions_Erase.setBackgroundColor(Color.TRANSPARENT);
                            Draw_Actionbar_Actions_Drag.setBackgroundColor(Color.TRANSPARENT);

                            //设置画笔
                            painter.setTool(new Pen(painter));
                            painter.getTool().SetRefererRes(RememberColor);
                            painter.getTool().SetExtraData(RememberBold);
                        } catch (Exception ex) {
                            Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case RECORDING:
                        // Pausing only swaps the state icon; the current tool and any open menu
                        // stay as they are.
                        painter.getRecorder().Pause();//暂停录制

                        //更改按钮状态
                        Drawable resumeicon = getResources().getDrawable(R.drawable.draw_state_running);
                        Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(resumeicon, null, null, null);

                        break;
                    case PAUSED:
                        // After resuming and setting the pause icon, execution falls through to
                        // default, which only breaks.
                        painter.getRecorder().Resume();//恢复录制

                        //更改按钮状态
                        Drawable pauseiconagain = getResources().getDrawable(R.drawable.draw_floatingmenu_state_content_pause);
                        Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(pauseiconagain, null, null, null);

                    default:
                        break;
                }
            } catch (Exception ex) {

            }
            return true;//按下事件已处理
        }
    };

    //保存录制
    private OnTouchListener save_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }

            // Choice pauses the recorder itself before asking whether to upload, save locally or
            // go back to recording.
            Choice();//弹出是否上传提示框
            return true;
        }
    };

    //颜色子菜单
    private OnTouchListener color_OnTouch = new OnTouchListener() {
        // Opens the color menu beside the pressed view, first fading out the property or brush
        // menu if one is open. A press while the color menu is already open is passed on instead
        // of closing it.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (Draw_FloatingMenu_Color_Visible) {//菜单可见，不做处理
                return false;
            }
            //处理事件
            if (Draw_FloatingMenu_Property_Visible) {//属性菜单可见？
                Draw_FloatingMenu_Property_Visible = false;
                ViewUtil.fadeOutMenu(Draw_FloatingMenu_Property);//取消显示
            }
            if (Draw_FloatingMenu_Brush_Visible) {//画笔菜单可见？
                Draw_FloatingMenu_Brush_Visible = false;
                ViewUtil.fadeOutMenu(Draw_FloatingMenu_Brush);//取消显示
            }
            // adjustMenuAlign places the menu against the pressed action-bar view before it fades
            // in; both ViewUtil calls take the menu layout itself.
            ViewUtil.adjustMenuAlign(Draw_FloatingMenu_Color, view);//移动定位
            ViewUtil.fadeInMenu(Draw_FloatingMenu_Color);//显示

            Draw_FloatingMenu_Color_Visible = true;

            return true;
        }
    };

    //属性子菜单
    private OnTouchListener property_onTouch = new OnTouchListener() {
        // Same pattern as the color opener, for the thickness menu. Unlike the brush opener, it
        // works in every recorder state.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (Draw_FloatingMenu_Property_Visible) {//菜单可见，不做处理
                return false;
            }
            //处理事件
            if (Draw_FloatingMenu_Color_Visible) {//颜色菜单可见？
                Draw_FloatingMenu_Color_Visible = false;
                ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);//取消显示
            }
            if (Draw_FloatingMenu_Brush_Visible) {//画笔菜单可见？
                Draw_FloatingMenu_Brush_Visible = false;
                ViewUtil.fadeOutMenu(Draw_FloatingMenu_Brush);//取消显示
            }
            ViewUtil.adjustMenuAlign(Draw_FloatingMenu_Property, view);//移动定位
            ViewUtil.fadeInMenu(Draw_FloatingMenu_Property);//显示

            Draw_FloatingMenu_Property_Visible = true;

            return true;
        }
    };

    //笔刷子菜单
    private OnTouchListener brush_OnTouch = new OnTouchListener() {
        // Opens the brush menu only while recording. In READY or PAUSED the press is passed on, as
        // with the erase and drag buttons.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (painter.getRecorder().getState() != Recorder.RecordState.RECORDING) {
                return false;
            }
            if (Draw_FloatingMenu_Brush_Visible) {//菜单可见，不做处理
                return false;
            }
            //处理事件
            if (Draw_FloatingMenu_Property_Visible) {//属性菜单可见？
                Draw_FloatingMenu_Property_Visible = false;
                ViewUtil.fadeOutMenu(Draw_FloatingMenu_Property);//取消显示
            }
            if (Draw_FloatingMenu_Color_Visible) {//颜色菜单可见？
                Draw_FloatingMenu_Color_Visible = false;
                ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);//取消显示
            }
            ViewUtil.adjustMenuAlign(Draw_FloatingMenu_Brush, view);//移动定位
            ViewUtil.fadeInMenu(Draw_FloatingMenu_Brush);//显示

            Draw_FloatingMenu_Brush_Visible = true;

            return true;
        }
    };

    //橡皮擦
    private OnTouchListener erase_OnTouch = new OnTouchListener() {
        // Switches to the eraser while recording, highlighting its button. It receives the
        // remembered color and thickness like the drawing tools, and failures are only logged.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            if (painter.getRecorder().getState() != Recorder.RecordState.RECORDING) {
                return false;
            }
            //更换按钮状态
            try {
                Draw_Actionbar_Actions_Brush.setBackgroundColor(Color.TRANSPARENT);
                Draw_Actionbar_Actions_Erase.setBackgroundColor(Color.argb(255, 0, 159, 255));
                Draw_Actionbar_Actions_Drag.setBackgroundColor(Color.TRANSPARENT);

                //设置橡皮擦属性
                painter.setTool(new Erase(painter));
                painter.getTool().SetRefererRes(RememberColor);
                painter.getTool().SetExtraData(RememberBold);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
    };

    //拖动按钮
    private OnTouchListener drag_OnTouch = new OnTouchListener() {
        // Switches to the Scroll tool while recording and highlights the drag button. No color or
        // thickness is applied to this tool.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (painter.getRecorder().getState() != Recorder.RecordState.RECORDING) {
                return false;
            }
            //更改按钮状态
            try {
                Draw_Actionbar_Actions_Brush.setBackgroundColor(Color.TRANSPARENT);
                Draw_Actionbar_Actions_Erase.setBackgroundColor(Color.TRANSPARENT);
                Draw_Actionbar_Actions_Drag.setBackgroundColor(Color.argb(255, 0, 159, 255));

                //设置拖动属性
                painter.setTool(new Scroll(painter));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return true;
        }
    };

    /**
     * Applies thickness 1 and shows the thin icon on the property button. Like every item in the
     * three menus, it acts only while its menu's flag is set, so a tap on a faded-out item does
     * nothing.
     */
    private OnTouchListener thin_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Property_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Property);//取消显示
            Draw_Actionbar_Actions_Property.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_floatingmenu_property_thin), null, null, null);
            // The tool call comes first. If getTool or SetExtraData throws, RememberBold keeps its
            // old value and the next tool gets the old thickness, although the icon has already
            // changed and the menu still closes.
            try {
                painter.getTool().SetExtraData(1);
                RememberBold = 1;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Draw_FloatingMenu_Property_Visible = false;//处理完成
            return true;
        }
    };
    /**
     * Same flow as thin with level 2, the starting value of RememberBold.
     */
    private OnTouchListener medium_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Property_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Property);//取消显示
            Draw_Actionbar_Actions_Property.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_floatingmenu_property_medium), null, null, null);
            try {
                painter.getTool().SetExtraData(2);
                RememberBold = 2;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Draw_FloatingMenu_Property_Visible = false;//处理完成
            return true;
        }
    };
    /**
     * Same flow as thin with level 3.
     */
    private OnTouchListener bold_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Property_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Property);//取消显示
            Draw_Actionbar_Actions_Property.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_floatingmenu_property_bold), null, null, null);
            try {
                painter.getTool().SetExtraData(3);
                RememberBold = 3;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Draw_FloatingMenu_Property_Visible = false;//处理完成
            return true;
        }
    };

    //R颜色处理
    private OnTouchListener red_OnTouch = new OnTouchListener() {
        // Each color item follows one pattern: act only while the color menu is open, close it,
        // show the chosen swatch on the color button, then set the tool's color and remember it.
        // If the tool call throws, a load-failed toast appears and RememberColor stays unchanged,
        // even though the icon already shows the new color.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            // The flag is cleared right after the fade starts, so a second tap during the fade
            // finds the menu closed and is ignored.
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_red), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.RED);
                RememberColor = Color.RED;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.GREEN and the green swatch.
     */
    private OnTouchListener green_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_green), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.GREEN);
                RememberColor = Color.GREEN;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.BLUE and the blue swatch.
     */
    private OnTouchListener blue_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_blue), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.BLUE);
                RememberColor = Color.BLUE;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.WHITE and the white swatch.
     */
    private OnTouchListener white_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_white), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.WHITE);
                RememberColor = Color.WHITE;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.GRAY and the grey swatch.
     */
    private OnTouchListener grey_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_grey), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.GRAY);
                RememberColor = Color.GRAY;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.BLACK and the black swatch.
     */
    private OnTouchListener black_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_black), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.BLACK);
                RememberColor = Color.BLACK;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.CYAN and the cyan swatch.
     */
    private OnTouchListener cyan_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_cyan), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.CYAN);
                RememberColor = Color.CYAN;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.MAGENTA and the magenta swatch.
     */
    private OnTouchListener magenta_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_magenta), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.MAGENTA);
                RememberColor = Color.MAGENTA;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Same pattern as red, with Color.YELLOW and the yellow swatch.
     */
    private OnTouchListener yellow_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Color_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Color);
            Draw_FloatingMenu_Color_Visible = false;
            Draw_Actionbar_Actions_Color.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_color_yellow), null, null, null);
            try {
                painter.getTool().SetRefererRes(Color.YELLOW);
                RememberColor = Color.YELLOW;
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    //画笔菜单处理事件
    private OnTouchListener pen_OnTouch = new OnTouchListener() {
        // Picks the curve pen from the brush menu. The menu closes even when the recorder is not
        // recording, but the tool changes only while recording; otherwise the press is reported as
        // unhandled.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Brush_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            Draw_FloatingMenu_Brush_Visible = false;//立即修改可视状态，防止连续点击引起的未隐藏
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Brush);//执行隐藏动作
            if (painter.getRecorder().getState() != Recorder.RecordState.RECORDING) {
                return false;
            }
            // The pen icon replaces whichever brush icon the action bar showed. The brush button
            // is highlighted and erase and drag are cleared, as in the state button's start
            // branch.
            Draw_Actionbar_Actions_Brush.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_brush_pen), null, null, null);
            try {
                Draw_Actionbar_Actions_Brush.setBackgroundColor(Color.argb(255, 0, 159, 255));
                Draw_Actionbar_Actions_Erase.setBackgroundColor(Color.TRANSPARENT);
                Draw_Actionbar_Actions_Drag.setBackgroundColor(Color.TRANSPARENT);

                //设置曲线画笔属性
                painter.setTool(new Pen(painter));
                painter.getTool().SetRefererRes(RememberColor);
                painter.getTool().SetExtraData(RememberBold);
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Picks the Glow tool with the same flow as the pen item, except that the flag is cleared
     * after the fade call rather than before it.
     */
    private OnTouchListener line_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Brush_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Brush);
            Draw_FloatingMenu_Brush_Visible = false;
            if (painter.getRecorder().getState() != Recorder.RecordState.RECORDING) {
                return false;
            }
            Draw_Actionbar_Actions_Brush.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_brush_glow), null, null, null);
            try {
                Draw_Actionbar_Actions_Brush.setBackgroundColor(Color.argb(255, 0, 159, 255));
                Draw_Actionbar_Actions_Erase.setBackgroundColor(Color.TRANSPARENT);
                Draw_Actionbar_Actions_Drag.setBackgroundColor(Color.TRANSPARENT);

                //设置自由画笔属性
                painter.setTool(new Glow(painter));
                painter.getTool().SetRefererRes(RememberColor);
                painter.getTool().SetExtraData(RememberBold);
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Picks the Straight tool with the same flow. The remembered color and thickness are applied
     * to it, and the brush button shows the glow icon.
     */
    private OnTouchListener straight_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {//不是按下状态，不做处理
                return false;
            }
            if (!Draw_FloatingMenu_Brush_Visible) {//其他子菜单不可见或已经隐藏的状态，不做处理
                return false;
            }
            ViewUtil.fadeOutMenu(Draw_FloatingMenu_Brush);
            Draw_FloatingMenu_Brush_Visible = false;
            if (painter.getRecorder().getState() != Recorder.RecordState.RECORDING) {
                return false;
            }
            Draw_Actionbar_Actions_Brush.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.draw_subfloatingmenu_brush_glow), null, null, null);
            try {
                Draw_Actionbar_Actions_Brush.setBackgroundColor(Color.argb(255, 0, 159, 255));
                Draw_Actionbar_Actions_Erase.setBackgroundColor(Color.TRANSPARENT);
                Draw_Actionbar_Actions_Drag.setBackgroundColor(Color.TRANSPARENT);

                //设置直线画笔属性
                painter.setTool(new Straight(painter));
                painter.getTool().SetRefererRes(RememberColor);
                painter.getTool().SetExtraData(RememberBold);
            } catch (Exception ex) {
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };

    //绘图事件处理
    private OnTouchListener canvas_OnTouch = new OnTouchListener() {
        // Feeds finger input to the painter: down and move pass position and pressure, and up
        // lifts the finger. While PAUSED the event is left unhandled, so nothing is drawn.
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (painter.getRecorder().getState() == Recorder.RecordState.PAUSED) {
                return false;
            }
            int x;
            int y;
            try {
                // getAction is compared without masking, so multi-touch pointer down/up events and
                // ACTION_CANCEL reach default and are ignored.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Coordinates are truncated to whole pixels, e.g. 12.7 becomes 12.
                        // Pressure is passed as the raw float.
                        x = (int) motionEvent.getX();
                        y = (int) motionEvent.getY();
                        painter.DropFinger(x, y, motionEvent.getPressure());
                        break;
                    case MotionEvent.ACTION_UP:
                        painter.PickFinger();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = (int) motionEvent.getX();
                        y = (int) motionEvent.getY();
                        painter.MoveFinger(x, y, motionEvent.getPressure());
                        break;

                    default:
                        break;
                }
            } catch (Exception ex) {
                // A painter failure, including one from a null painter, shows a toast and still
                // consumes the event.
                Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
            }
            return true;
        }
    };
    /**
     * Action-bar back button. It runs the same flow as the hardware back key, then deletes the
     * snapshot file when that leaves at once; a confirmation dialog that may continue keeps it.
     */
    private OnTouchListener back_OnTouch = new OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
                return false;
            }
            back();
            if (isFinishing())
                TempSnapFile.delete();
            return true;
        }
    };


    /**
     * Inflates the layout, keeps the screen on while this window is shown, and binds views and
     * listeners. The canvas is not configured here but on the first window focus change.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_draw);//加载绘图布局
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,//应用运行时，保持屏幕高亮，不锁屏
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
        );//设置不锁屏启动
        //获取各种控件引用
        findViews();
        // initEvent uses the view fields that findViews fills, so this order must hold or the
        // listener setup throws a NullPointerException.
        initEvent();

        isFirst = true;
        isSecond = false;
    }

    /**
     * Attaches each touch listener to its view: state, save and the tool buttons on the action
     * bar, the nine color swatches, three thickness items, three brush items, the back button and
     * the canvas.
     */
    private void initEvent() {
        Draw_Actionbar_States_State.setOnTouchListener(state_OnTouch);
        Draw_Actionbar_States_Save.setOnTouchListener(save_OnTouch);
        Draw_Actionbar_Actions_Color.setOnTouchListener(color_OnTouch);
        Draw_Actionbar_Actions_Property.setOnTouchListener(property_onTouch);
        Draw_Actionbar_Actions_Brush.setOnTouchListener(brush_OnTouch);
        Draw_Actionbar_Actions_Erase.setOnTouchListener(erase_OnTouch);
        Draw_Actionbar_Actions_Drag.setOnTouchListener(drag_OnTouch);
        Draw_FloatingMenu_Property_Content_Thin.setOnTouchListener(thin_OnTouch);
        Draw_FloatingMenu_Property_Content_Medium.setOnTouchListener(medium_OnTouch);
        Draw_FloatingMenu_Property_Content_Bold.setOnTouchListener(bold_OnTouch);

        Draw_FloatingMenu_Color_Content_RGB_Red.setOnTouchListener(red_OnTouch);
        Draw_FloatingMenu_Color_Content_RGB_Green.setOnTouchListener(green_OnTouch);
        Draw_FloatingMenu_Color_Content_RGB_Blue.setOnTouchListener(blue_OnTouch);
        Draw_FloatingMenu_Color_Content_WRK_White.setOnTouchListener(white_OnTouch);
        Draw_FloatingMenu_Color_Content_WRK_Grey.setOnTouchListener(grey_OnTouch);
        Draw_FloatingMenu_Color_Content_WRK_Black.setOnTouchListener(black_OnTouch);
        Draw_FloatingMenu_Color_Content_CMY_Cyan.setOnTouchListener(cyan_OnTouch);
        Draw_FloatingMenu_Color_Content_CMY_Magenta.setOnTouchListener(magenta_OnTouch);
        Draw_FloatingMenu_Color_Content_CMY_Yellow.setOnTouchListener(yellow_OnTouch);

        Draw_FloatingMenu_Brush_Content_Pen.setOnTouchListener(pen_OnTouch);
        Draw_FloatingMenu_Brush_Content_Line.setOnTouchListener(line_OnTouch);
        Draw_FloatingMenu_Brush_Content_Straight.setOnTouchListener(straight_OnTouch);
        Draw_Actionbar_States_Back.setOnTouchListener(back_OnTouch);//返回按钮
        //绘图监听
        Draw_Canvas.setOnTouchListener(canvas_OnTouch);


    }

    //获取界面各种控件引用
    private void findViews() {
        // Each cast must match the view type declared in activity_draw, and Draw_Canvas must be a
        // PainterRender, or a ClassCastException follows.
        Draw_Actionbar_States_State = (TextView) findViewById(R.id.Draw_Actionbar_States_State);
        Draw_Actionbar_States_Save = (TextView) findViewById(R.id.Draw_Actionbar_States_Save);
        Draw_Actionbar_Actions_Brush = (TextView) findViewById(R.id.Draw_Actionbar_Actions_Brush);
        Draw_Actionbar_States_SS_Spliter = (ImageView) findViewById(R.id.Draw_Actionbar_States_SS_Spliter);
        Draw_Actionbar_Actions_Erase = (TextView) findViewById(R.id.Draw_Actionbar_Actions_Erase);
        Draw_Actionbar_Actions_Drag = (TextView) findViewById(R.id.Draw_Actionbar_Actions_Drag);
        Draw_Actionbar_Duration = (TextView) findViewById(R.id.Draw_Actionbar_Duration);
        Draw_Important_Note = (TextView) findViewById(R.id.Draw_Important_Note);

        Draw_Actionbar_Actions_Color = (TextView) findViewById(R.id.Draw_Actionbar_Actions_Color);
        Draw_Actionbar_Actions_Property = (TextView) findViewById(R.id.Draw_Actionbar_Actions_Property);
        Draw_FloatingMenu_Property_Content_Medium = (TextView) findViewById(R.id.Draw_FloatingMenu_Property_Content_Medium);
        Draw_FloatingMenu_Property_Content_Thin = (TextView) findViewById(R.id.Draw_FloatingMenu_Property_Content_Thin);
        Draw_FloatingMenu_Property_Content_Bold = (TextView) findViewById(R.id.Draw_FloatingMenu_Property_Content_Bold);

        Draw_FloatingMenu_Property = (LinearLayout) findViewById(R.id.Draw_FloatingMenu_Property);
        Draw_FloatingMenu_Brush = (LinearLayout) findViewById(R.id.Draw_FloatingMenu_Brush);
        Draw_FloatingMenu_Color = (LinearLayout) findViewById(R.id.Draw_FloatingMenu_Color);

        Draw_FloatingMenu_Color_Content_RGB_Red = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_RGB_Red);
        Draw_FloatingMenu_Color_Content_RGB_Green = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_RGB_Green);
        Draw_FloatingMenu_Color_Content_RGB_Blue = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_RGB_Blue);
        Draw_FloatingMenu_Color_Content_WRK_White = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_WRK_White);
        Draw_FloatingMenu_Color_Content_WRK_Grey = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_WRK_Grey);
        Draw_FloatingMenu_Color_Content_WRK_Black = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_WRK_Black);
        Draw_FloatingMenu_Color_Content_CMY_Cyan = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_CMY_Cyan);
        Draw_FloatingMenu_Color_Content_CMY_Magenta = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_CMY_Magenta);
        Draw_FloatingMenu_Color_Content_CMY_Yellow = (ImageView) findViewById(R.id.Draw_FloatingMenu_Color_Content_CMY_Yellow);

        Draw_FloatingMenu_Brush_Content_Pen = (TextView) findViewById(R.id.Draw_FloatingMenu_Brush_Content_Pen);
        Draw_FloatingMenu_Brush_Content_Line = (TextView) findViewById(R.id.Draw_FloatingMenu_Brush_Content_Line);

        Draw_FloatingMenu_Brush_Content_Straight = (TextView) findViewById(R.id.Draw_FloatingMenu_Brush_Content_Straight);

        Draw_Actionbar_States_Back = (TextView) findViewById(R.id.Draw_Actionbar_States_Back);

        Draw_Canvas = (PainterRender) findViewById(R.id.Draw_Canvas);
    }

    /**
     * On the first resume isSecond is false and nothing happens. After any onStop, returning here
     * stops the recording into its file, deletes that file, then asks whether to record again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (isSecond) {//第二次如果进入弹出重新录制提示
            keyHandle();
            retake();

        }
    }

    /**
     * Recycles the painter whenever the activity leaves the screen, and marks the next resume as a
     * return, which leads to the lost-file dialog.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (painter != null)//如果录制对象有效则回收
            painter.Recycle();

        isSecond = true;
    }

    /**
     * The Timer thread runs until it is cancelled, so it is stopped here. The null check covers a
     * run where the painter never loaded and the timer was never started.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (durationTimer != null)
            durationTimer.cancel();
    }

    /**
     * Fires on each gain or loss of focus. isFirst limits canvas setup and the duration timer to
     * the first call, whichever way focus changed.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (isFirst) {
            ConfigCanvas();
            // Without a painter (no snapshot, or it failed to load) there is no duration to show.
            if (painter != null)
                StartDurationTimer();
        }
        isFirst = false;
    }

    /**
     * The back key is always consumed, so the activity finishes only when back() or one of its
     * dialogs calls finish.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            back();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Picks how to leave from the recorder state: READY finishes at once, RECORDING pauses and
     * asks through a non-cancelable dialog, and PAUSED asks through a cancelable one. Any
     * exception, such as one from a null painter, is swallowed and the activity stays.
     */
    private void back() {
        try {
            switch (painter.getRecorder().getState()) {
                case READY:
                    finish();
                    break;
                case RECORDING:
                    painter.getRecorder().Pause();
                    Drawable icon = getResources().getDrawable(R.drawable.draw_state_running);
                    Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    AlertDialog.Builder rBuilder = new AlertDialog.Builder(DrawActivity.this);
                    rBuilder.setIcon(android.R.drawable.ic_dialog_info);
                    rBuilder.setTitle("放弃录制");
                    rBuilder.setMessage("请选择是否放弃您刚录制的文件");
                    rBuilder.setCancelable(false);
                    rBuilder.setPositiveButton("放弃", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding rebuilds the output name: an empty Title extra becomes a
                            // yyyyMMddHHmmss timestamp, and title Lesson1 gives the storage path
                            // plus /Lesson1.epa. Stop writes the recording there, and the file is
                            // then deleted.
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
                            String dateTime = df.format(new Date());
                            Intent intent = getIntent();
                            Bundle bundle = intent.getExtras();
                            assert bundle != null;
                            String Title = bundle.getString("Title").isEmpty() ? dateTime : bundle.getString("Title");
                            String StoragePath = getString(R.string.String_Application_Var_Storage);
                            String Outfile = StoragePath + "/" + Title + ".epa";
                            final File output = new File(Outfile);
                            try {
                                painter.getRecorder().Stop(output);
                                output.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // finish runs even when Stop or delete throws, so discarding always
                            // leaves the screen.
                            finish();
                        }
                    });
                    // Cancel resumes the recording and restores the pause icon, undoing the pause
                    // made when this branch began.
                    rBuilder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {//继续录制
                                painter.getRecorder().Resume();
                                Drawable pauseiconagain = getResources().getDrawable(R.drawable.draw_floatingmenu_state_content_pause);
                                Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(pauseiconagain, null, null, null);
                            } catch (Exception ex) {
                            }
                        }
                    });
                    rBuilder.show();
                    break;
                // From PAUSED nothing is resumed on cancel. This dialog is cancelable, so back or
                // an outside tap also dismisses it and leaves the recording paused.
                case PAUSED:
                    AlertDialog.Builder builder = new AlertDialog.Builder(DrawActivity.this);
                    builder.setIcon(android.R.drawable.ic_dialog_info);
                    builder.setTitle("放弃录制");
                    builder.setMessage("继续将失去您录制的文件");
                    // Continue discards the recording the same way as the RECORDING branch: stop
                    // into the title-named file, delete it, finish.
                    builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
                            String dateTime = df.format(new Date());
                            Intent intent = getIntent();
                            Bundle bundle = intent.getExtras();
                            assert bundle != null;
                            String Title = bundle.getString("Title").isEmpty() ? dateTime : bundle.getString("Title");
                            String StoragePath = getString(R.string.String_Application_Var_Storage);
                            String Outfile = StoragePath + "/" + Title + ".epa";
                            final File output = new File(Outfile);
                            try {
                                painter.getRecorder().Stop(output);
                                output.delete();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            finish();
                        }
                    });
                    // A null listener only dismisses the dialog.
                    builder.setNeutralButton("取消", null);
                    builder.show();
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
        }

    }

    //按键弹出dialog处理
    private void keyHandle() {
        // Ends the current recording for good. It pauses unless the recorder is READY, shows the
        // paused-state icon, then stops into the title-named .epa path and deletes that file.
        // onResume calls it before the retake dialog.
        Recorder.RecordState state = painter.getRecorder().getState();

        if (state != Recorder.RecordState.READY) {
            try {
                painter.getRecorder().Pause();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            Drawable pauseiconagain = getResources().getDrawable(R.drawable.draw_state_running);
            Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(pauseiconagain, null, null, null);
        }
        // Same naming as back(): the timestamp is used only when the Title extra is empty.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String dateTime = df.format(new Date());
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        assert bundle != null;
        String Title = bundle.getString("Title").isEmpty() ? dateTime : bundle.getString("Title");
        String StoragePath = getString(R.string.String_Application_Var_Storage);
        String Outfile = StoragePath + "/" + Title + ".epa";
        final File output = new File(Outfile);
        try {
            // Stop is called even in READY; any failure from Stop or delete is only logged.
            painter.getRecorder().Stop(output);
            output.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //重新录制
    private void retake() {
        // Offers to record the same lesson again. The positive button restarts this activity with
        // the same Snap, PostUrl and Title extras and finishes this one; cancel only finishes. The
        // dialog is non-cancelable, so one button must be chosen.
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Uses the Title extra as it is, without the timestamp fallback, both in the message text
        // and in the restart extras.
        final String Title = bundle.getString("Title");
        AlertDialog.Builder rBuilder = new AlertDialog.Builder(DrawActivity.this);
        rBuilder.setIcon(android.R.drawable.ic_dialog_info);
        rBuilder.setTitle("文件丢失");
        rBuilder.setMessage("您录制的" + Title + "文件已损坏，是否重新录制" + Title + "文件");
        rBuilder.setCancelable(false);
        rBuilder.setPositiveButton("重新录制" + Title + "文件", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The new instance goes through onCreate and the first-focus setup again, so it
                // rebuilds the canvas from the same snapshot path.
                Intent intent = new Intent(DrawActivity.this, DrawActivity.class);
                Bundle bundle = new Bundle();

                bundle.putString("Snap", getIntent().getExtras().getString("Snap"));
                bundle.putString("PostUrl", getIntent().getExtras().getString("PostUrl"));
                bundle.putString("Title", Title);

                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });
        rBuilder.setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        });
        rBuilder.show();
    }

    /**
     * Shows the elapsed recording time as minutes:seconds on the duration label, with the first
     * update right away.
     */
    private void StartDurationTimer() {
        // Created on the UI thread, from onWindowFocusChanged, so the no-argument Handler delivers
        // to the main looper and the label is updated there rather than on the Timer thread.
        final Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Draw_Actionbar_Duration.setText(msg.obj.toString());
            }
        };
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                // The recorder value divided by 1000 is taken as whole seconds. For example,
                // 125000 gives 125, then Minute 2 and 5 remaining seconds, each padded to width 2
                // by padLeft before joining with a colon.
                long duration = painter.getRecorder().getDuration() / 1000;
                int Minute = (int) (duration / 60);
                duration = duration % 60;

                // A fresh Message carries the formatted text; the TimerTask itself never touches
                // views.
                Message message = new Message();
                message.obj = HttpUtil.padLeft(Minute + "", 2) + ":" + HttpUtil.padLeft(duration + "", 2);
                handler.sendMessage(message);
            }
        };
        durationTimer = new Timer();
        // Delay 0 and period 1000 ms: the first update comes immediately, then about once a second
        // until onDestroy cancels the timer.
        durationTimer.schedule(task, 0, 1000);
    }

    private void ConfigCanvas() {
        //初始化画布界面
        Intent intent = getIntent();
        // Reads the Snap path and PostUrl extras. The snapshot file must open, otherwise the
        // activity finishes, painter stays null and no timer starts.
        Bundle bundle = intent.getExtras();
        assert bundle != null;
        final String TempSnapPath = bundle.getString("Snap");
        String PostUrl = bundle.getString("PostUrl");
        // Kept in a field so that the upload, save and back paths can delete the snapshot later.
        TempSnapFile = new File(TempSnapPath);

        FileInputStream TempSnap = null;//后台页面临时抓屏
        try {
            TempSnap = new FileInputStream(TempSnapFile);
        } catch (IOException e) {
            finish();
            return;
        }
        Log.i("weilesson", "TempSnapPath=" + TempSnapPath);
        // BitmapFactory.decodeStream returns null when the file is not a decodable image, and that
        // value is passed to Painter.init as it is.
        Bitmap snapBitmap = BitmapFactory.decodeStream(TempSnap);

        // A missing PostUrl becomes an empty string before it reaches Painter.init and the image
        // task.
        if (PostUrl == null) {
            PostUrl = "";
        }
        try {
            painter = Painter.init(snapBitmap, Draw_Canvas, PostUrl);//加载初始背景
            Log.i("weilesson", "绘图组件加载完成");
            // The async task gets the note view, snapshot path, post URL and the new painter. It
            // runs only if Painter.init succeeded; otherwise a load-failed toast is shown.
            AsyncTask task = HttpUtil.ImageKeyTask(Draw_Important_Note, TempSnapPath, PostUrl, painter);
            task.execute();
        } catch (Exception ex) {
            Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
        } finally {

            // The snapshot stream is closed whether setup succeeded or failed.
            if (TempSnap != null)
                try {
                    TempSnap.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Pauses recording and asks what to do with it: upload directly, save locally, or cancel and
     * resume. A failure while pausing only shows a toast; the dialog still opens.
     */
    private void Choice() {
        try {
            painter.getRecorder().Pause();
            Drawable icon = getResources().getDrawable(R.drawable.draw_state_running);
            Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        } catch (Exception ex) {
            Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
        }


        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        String dateTime = df.format(new Date());
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        assert bundle != null;
        // Title is fixed when the dialog is built, so with an empty Title extra both save buttons
        // use the timestamp of this moment, not of the click.
        final String Title = bundle.getString("Title").isEmpty() ? dateTime : bundle.getString("Title");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info).setTitle("文件保存");
        builder.setCancelable(false);
        builder.setPositiveButton("直接上传", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String StoragePath = getString(R.string.String_Application_Var_Storage);
                String Outfile = StoragePath + "/" + Title + ".epa";
                final File output = new File(Outfile);
                try {
                    // Stop writes the .epa file that the worker thread then parses. The progress
                    // dialog and thread start only after Stop returns without throwing.
                    painter.getRecorder().Stop(output);

                    final ProgressDialog progressDialog = new ProgressDialog(DrawActivity.this);
                    progressDialog.setTitle("上传中");
                    progressDialog.setMessage("正在上传到服务器中");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    // Created on the UI thread inside the click handler, so runnables posted from
                    // the worker thread run on the main thread, where dismissing the dialog and
                    // finishing are allowed.
                    final Handler han = new Handler();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String reply = null;
                            try {
                                // The upload destination is built from the bytes of an overlay
                                // inside the saved file and sent with the parsed contents. Any
                                // exception leaves reply null.
                                DotEPAFactory dotEPAFactory = DotEPAFactory.parseEPAFile(output);
                                String postUrl = new String(dotEPAFactory.getOverlay(4).BinaryData);
                                reply = HttpUtil.sendFile(postUrl, dotEPAFactory.getParsedFile());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Success is judged only by sendFile returning a non-null reply.
                            final boolean uploaded = reply != null;
                            han.post(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.dismiss();
                                    // The local file is deleted once the platform took it; a
                                    // failed upload leaves it among the saved lessons.
                                    if (uploaded)
                                        output.delete();
                                    finish();
                                }
                            });
                        }
                    }).start();
                    // Runs right after the thread starts, without waiting for the upload result.
                    TempSnapFile.delete();
                } catch (Exception ex) {
                    // If Stop throws, no upload starts, the snapshot is kept and the activity
                    // stays open.
                    Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
                }
            }
        }).setNegativeButton("保存到本地", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String StoragePath = getString(R.string.String_Application_Var_Storage);
                String Outfile = StoragePath + "/" + Title + ".epa";
                final File output = new File(Outfile);
                try {
                    // Saving locally keeps the written file and opens ListActivity. On a Stop
                    // failure it shows a toast and stays on this screen.
                    painter.getRecorder().Stop(output);
                    Intent intent = new Intent(DrawActivity.this, ListActivity.class);
                    startActivity(intent);
                    finish();
                } catch (Exception ex) {
                    Toast.makeText(DrawActivity.this, getString(R.string.String_Draw_Error_Loadfailed), Toast.LENGTH_SHORT).show();
                }
                // This delete is outside the try, so the snapshot is removed even when Stop
                // failed.
                TempSnapFile.delete();
            }
        }).setNeutralButton("取消保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // Cancelling resumes the recording that Choice paused and restores the pause
                    // icon; any error is ignored.
                    painter.getRecorder().Resume();
                    Drawable iconagain = getResources().getDrawable(R.drawable.draw_floatingmenu_state_content_pause);
                    Draw_Actionbar_States_State.setCompoundDrawablesWithIntrinsicBounds(iconagain, null, null, null);
                } catch (Exception ex) {
                }
            }
        });
        builder.show();
    }
}
