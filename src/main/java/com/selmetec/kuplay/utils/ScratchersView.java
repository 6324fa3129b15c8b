/*
 * Custom view that draws an erasable coating and decides when the card is uncovered. Touch events
 * extend one path, which is stroked with a clearing brush onto an offscreen bitmap. Meanwhile wipe
 * marks the grid cells under the brush for counting. The check runs only when the finger lifts;
 * once the card is finished, onDraw stops drawing the coating and touches are refused.
 */
package com.selmetec.kuplay.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The scratch card: a grey coating over the card that a finger drag wipes away. The wiped share
 * is counted on a grid of cells along the touch path; once more than half is wiped the coating
 * clears and the listener hears onFinish(true), once.
 */
public class ScratchersView extends View {

    public interface OnScratchCardFinishListener {
        void onFinish(boolean isFinish);
    }

    /**
     * 20 by 20 gives 400 cells, and finishing needs more than 200 of them.
     */
    private static final int GRID = 20;
    private static final float FINISH_SHARE = 0.5f;

    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Per-cell flags, so each cell is counted only once in wipedCount.
     */
    private final boolean[][] wiped = new boolean[GRID][GRID];
    private int wipedCount;
    private Bitmap coating;
    private Canvas coatingCanvas;
    private boolean finished;
    private float lastX, lastY;
    private OnScratchCardFinishListener finishListener;

    public ScratchersView(Context context, AttributeSet attrs) {
        super(context, attrs);
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        erasePaint.setStyle(Paint.Style.STROKE);
        erasePaint.setStrokeCap(Paint.Cap.ROUND);
        erasePaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setCardFinishListener(OnScratchCardFinishListener listener) {
        finishListener = listener;
    }

    private float brush() {
        // An 800 × 400 view gives a 100 px stroke, and a radius of 50 in wipe.
        return Math.max(getWidth(), getHeight()) / 8f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            // Rebuilt on every size change, so the coating returns to full grey unless the card is
            // finished; the stroke width follows the new size.
            coating = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            coatingCanvas = new Canvas(coating);
            coatingCanvas.drawColor(finished ? Color.TRANSPARENT : Color.parseColor("#C0C0C0"));
            erasePaint.setStrokeWidth(brush());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (coating != null && !finished) {
            // No coating is drawn once finished, so the card beneath shows.
            canvas.drawBitmap(coating, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (finished || getWidth() == 0 || getHeight() == 0) {
            // Returning false lets touches pass on once the card is finished or before layout.
            return false;
        }
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Each new touch starts a new path, so only one drag is stroked at a time; earlier
                // strokes stay cleared in the bitmap.
                path.reset();
                path.moveTo(x, y);
                wipe(x, y, x, y);
                break;
            case MotionEvent.ACTION_MOVE:
                path.lineTo(x, y);
                // The segment starts at the previous event's point, because lastX and lastY are
                // set after the switch.
                wipe(lastX, lastY, x, y);
                break;
            case MotionEvent.ACTION_UP:
                checkFinished();
                break;
        }
        lastX = x;
        lastY = y;
        if (coatingCanvas != null) {
            // Redraws the whole current path on each event; clearing pixels that are already clear
            // changes nothing.
            coatingCanvas.drawPath(path, erasePaint);
        }
        invalidate();
        return true;
    }

    /** Marks the cells that the brush covers along the segment from (x0, y0) to (x1, y1). */
    private void wipe(float x0, float y0, float x1, float y1) {
        float radius = brush() / 2;
        float cellW = getWidth() / (float) GRID;
        float cellH = getHeight() / (float) GRID;
        // Samples are spaced at half the smaller cell side: a 35 px move with 40 × 20 cells gives
        // 35 / 10, so 3 steps and 4 samples.
        int steps = (int) Math.max(1, Math.hypot(x1 - x0, y1 - y0) / (Math.min(cellW, cellH) / 2));
        for (int s = 0; s <= steps; s++) {
            float cx = x0 + (x1 - x0) * s / steps;
            float cy = y0 + (y1 - y0) * s / steps;
            for (int i = 0; i < GRID; i++) {
                for (int j = 0; j < GRID; j++) {
                    float px = (i + 0.5f) * cellW;
                    float py = (j + 0.5f) * cellH;
                    // Each sample tests all 400 cell centres against the brush radius.
                    if (!wiped[i][j] && Math.hypot(px - cx, py - cy) <= radius) {
                        wiped[i][j] = true;
                        wipedCount++;
                    }
                }
            }
        }
    }

    private void checkFinished() {
        // 201 wiped cells finish the card; 200 don't.
        if (!finished && wipedCount > GRID * GRID * FINISH_SHARE) {
            // Set before the callback, so the listener is told only once.
            finished = true;
            invalidate();
            if (finishListener != null) {
                finishListener.onFinish(true);
            }
        }
    }
}
