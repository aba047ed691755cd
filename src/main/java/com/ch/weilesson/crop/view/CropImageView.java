/*
 * Shows a picture fitted to the view with a movable, resizable crop frame over it, and cuts the
 * framed part out of the bitmap. The frame is kept in view coordinates and is created lazily by
 * onDraw as the whole shown image, so touches do nothing until the view has drawn once with a
 * drawable. onTouchEvent picks a mode on ACTION_DOWN and applies it on each ACTION_MOVE, clamping
 * against the image bounds that imageBounds recomputes from the drawable, image matrix and
 * padding. getCroppedImage runs the same mapping backwards to turn the frame into bitmap pixels.
 */
package com.ch.weilesson.crop.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * An ImageView with a crop frame over the shown image. Dragging inside the frame moves it,
 * dragging near a corner resizes it; the frame always stays inside the shown image.
 */
public class CropImageView extends ImageView {

    /**
     * Bit flags so that a corner is one horizontal and one vertical edge OR-ed together, for
     * example LEFT | BOTTOM = 9; MOVE stands alone and is never combined with the edges.
     */
    private static final int LEFT = 1, TOP = 2, RIGHT = 4, BOTTOM = 8, MOVE = 16;

    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint();
    /**
     * The grab distance around an edge, 24dp in pixels; twice this is also the smallest frame
     * side, so at density 2 the radius is 48px and the frame can't shrink below 96px.
     */
    private final float touchRadius;
    /**
     * The crop rectangle in view coordinates; it stays null until the first onDraw that has an
     * image.
     */
    private RectF frame;
    /**
     * The gesture's current action, 0 when the last ACTION_DOWN hit neither a corner nor the
     * inside of the frame.
     */
    private int mode;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CropImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setScaleType(ScaleType.FIT_CENTER);
        float density = context.getResources().getDisplayMetrics().density;
        touchRadius = 24 * density;
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(2 * density);
        shadePaint.setColor(0x88000000);
    }

    /** The bounds of the shown image in view coordinates, or null while there is none. */
    private RectF imageBounds() {
        Drawable d = getDrawable();
        if (d == null || d.getBounds().isEmpty()) {
            return null;
        }
        // Drawable bounds go through the image matrix, which holds the FIT_CENTER scale and
        // offset, and are then shifted by the padding because ImageView applies that matrix inside
        // the padding.
        RectF r = new RectF(d.getBounds());
        getImageMatrix().mapRect(r);
        r.offset(getPaddingLeft(), getPaddingTop());
        return r;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        RectF img = imageBounds();
        if (img == null) {
            return;
        }
        // The first draw with an image starts the frame as the whole shown image.
        if (frame == null) {
            frame = new RectF(img);
        }
        // The four shade bands never overlap: top and bottom span the image's full width, while
        // left and right only cover the rows between frame.top and frame.bottom.
        canvas.drawRect(img.left, img.top, img.right, frame.top, shadePaint);
        canvas.drawRect(img.left, frame.bottom, img.right, img.bottom, shadePaint);
        canvas.drawRect(img.left, frame.top, frame.left, frame.bottom, shadePaint);
        canvas.drawRect(frame.right, frame.top, img.right, frame.bottom, shadePaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        RectF img = imageBounds();
        if (img == null || frame == null) {
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Left is tested before right and top before bottom, so only one edge per axis can
                // be chosen; touching at (110, 390) on a frame of (100, 100, 400, 400) with a 48px
                // radius gives LEFT | BOTTOM.
                mode = 0;
                if (Math.abs(x - frame.left) < touchRadius) mode |= LEFT;
                else if (Math.abs(x - frame.right) < touchRadius) mode |= RIGHT;
                if (Math.abs(y - frame.top) < touchRadius) mode |= TOP;
                else if (Math.abs(y - frame.bottom) < touchRadius) mode |= BOTTOM;
                boolean corner = (mode & (LEFT | RIGHT)) != 0 && (mode & (TOP | BOTTOM)) != 0;
                // A touch near a single edge does not resize: it becomes MOVE when inside the
                // frame, otherwise 0, and returning false on ACTION_DOWN means the rest of that
                // gesture is not delivered here.
                if (!corner) {
                    mode = frame.contains(x, y) ? MOVE : 0;
                }
                lastX = x;
                lastY = y;
                return mode != 0;
            case MotionEvent.ACTION_MOVE:
                if (mode == MOVE) {
                    // The step is clamped so the frame keeps its size and stays inside the image;
                    // with frame.left 110, img.left 100 and a drag of -30, dx = max(-10, -30) =
                    // -10.
                    float dx = Math.max(img.left - frame.left, Math.min(x - lastX, img.right - frame.right));
                    float dy = Math.max(img.top - frame.top, Math.min(y - lastY, img.bottom - frame.bottom));
                    frame.offset(dx, dy);
                } else {
                    // Each dragged edge is held between the image edge and the opposite edge less
                    // the minimum size; left and top are set before right and bottom, so those use
                    // the already updated values.
                    float min = 2 * touchRadius;
                    if ((mode & LEFT) != 0) frame.left = clamp(x, img.left, frame.right - min);
                    if ((mode & RIGHT) != 0) frame.right = clamp(x, frame.left + min, img.right);
                    if ((mode & TOP) != 0) frame.top = clamp(y, img.top, frame.bottom - min);
                    if ((mode & BOTTOM) != 0) frame.bottom = clamp(y, frame.top + min, img.bottom);
                }
                // Deltas are taken from the previous event, so moves add up in steps instead of
                // being measured from the first touch.
                lastX = x;
                lastY = y;
                invalidate();
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mode = 0;
                return true;
        }
        return false;
    }

    private static float clamp(float v, float lo, float hi) {
        return Math.min(Math.max(v, lo), hi);
    }

    /** The part of the shown bitmap inside the crop frame, in the bitmap's own pixels. */
    public Bitmap getCroppedImage() {
        Drawable d = getDrawable();
        Bitmap src = ((BitmapDrawable) d).getBitmap();
        // Before the first draw there is no frame, and the whole shown image is used instead.
        RectF r = frame != null ? new RectF(frame) : imageBounds();
        // Undoing the padding and then the image matrix gives the frame in the drawable's own
        // bounds coordinates.
        r.offset(-getPaddingLeft(), -getPaddingTop());
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapRect(r);
        // Drawable bounds may differ from the bitmap's pixel size when it was density scaled.
        float sx = (float) src.getWidth() / d.getBounds().width();
        float sy = (float) src.getHeight() / d.getBounds().height();
        // Each edge is rounded and kept inside the bitmap, with right and bottom at least one
        // pixel past left and top; with a 200px bitmap in 100-unit bounds, sx is 2 and r.left 10.4
        // gives round(20.8) = 21.
        int left = Math.max(0, Math.min(Math.round(r.left * sx), src.getWidth() - 1));
        int top = Math.max(0, Math.min(Math.round(r.top * sy), src.getHeight() - 1));
        int right = Math.max(left + 1, Math.min(Math.round(r.right * sx), src.getWidth()));
        int bottom = Math.max(top + 1, Math.min(Math.round(r.bottom * sy), src.getHeight()));
        return Bitmap.createBitmap(src, left, top, right - left, bottom - top);
    }
}
