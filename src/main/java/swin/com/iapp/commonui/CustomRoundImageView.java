/*
 * Draws its image clipped to a circle, a rounded rectangle or an oval, with a border stroked along
 * the same outline. On every draw the image is turned into a bitmap shader and scaled to cover the
 * shape, centred so that any excess is cropped evenly from both sides. Measurement makes the view
 * square and fixes the radius for the circle. Size changes build the inset rectangle that the
 * rectangle and oval shapes use. onDraw relies on whichever of these values the current shape
 * needs.
 */
package swin.com.iapp.commonui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import org.raphets.roundimageview.R;

/**
 * 这是一个自定义的圆角ImageView
 */
public class CustomRoundImageView extends AppCompatImageView {
    /**
     * Values of the shape attribute. onDraw draws any value other than 0 or 1 as an oval, but
     * updateShader only scales the image when the value is exactly OVAL.
     */
    private static final int CIRCLE = 0;//圆形图片
    private static final int ROUND_RECTANGLE = 1; //圆角矩形
    private static final int OVAL = 2;  //椭圆



    /**
     * Set only in onMeasure and only for the circle. It is the side of the square view and the
     * target size when scaling the image.
     */
    private int viewSize;//圆形图片的大小
    /**
     * Inset by half the border width, so the stroke, which is centred on the outline, stays inside
     * the view.
     */
    private float radius;//半径长度，主要用于圆形图
    private int shapeType;//形状
    private int borderColor;//边框颜色
    private float borderWidth;//边框宽度

    /**
     * Applies to all four corners only while every per-corner radius is zero.
     */
    private float cornerRadius; //统一的圆角半径
    private float topLeftRadius; //左上圆角半径
    private float bottomLeftRadius; //左下圆角半径
    private float topRightRadius; //右上圆角半径
    private float bottomRightRadius; //右下圆角半径

    private Path path; //圆角模式，绘制的路径
    private BitmapShader shader; //绘制图片的渲染
    private Matrix shaderMatrix; //主要用于对图片进行缩放
    private Paint fillPaint; //图片的画笔
    private Paint strokePaint; //边笔
    /**
     * Set in onSizeChanged only for the rectangle and oval shapes, inset by half the border width
     * on each side.
     */
    private RectF bounds;//圆角矩形和椭圆的绘制区域

    public CustomRoundImageView(Context context) {
        this(context, null);
    }

    public CustomRoundImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }



    public CustomRoundImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.RoundImageView, defStyle, 0);

        // With no shape attribute the view draws an oval, and cornerRadius defaults to 10 dp.
        shapeType = typedArray.getInt(R.styleable.RoundImageView_riv_shape, OVAL);
        borderColor = typedArray.getColor(R.styleable.RoundImageView_riv_borderColor, Color.WHITE);
        // getDimension returns pixels, so the border width and all radii are in pixels from here
        // on.
        borderWidth = typedArray.getDimension(R.styleable.RoundImageView_riv_borderWidth, 0);
        cornerRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_cornerRadius, dpToPx(10));
        topLeftRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_topLeftRadius, 0);
        bottomLeftRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_bottomLeftRadius, 0);
        topRightRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_topRightRadius, 0);
        bottomRightRadius = typedArray.getDimension(R.styleable.RoundImageView_riv_bottomRightRadius, 0);

        typedArray.recycle();

        initPaints();
    }

    /**
     * Converts with the display density and truncates: 10 dp at density 2.75 gives 27.5, stored as
     * 27.
     */
    private int dpToPx(int dpValue) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, getResources().getDisplayMetrics());
    }



    /**
     * A BitmapDrawable returns its own bitmap. Any other drawable is drawn once into a new
     * ARGB_8888 bitmap at its intrinsic size. A drawable without a positive intrinsic width and
     * height yields null.
     */
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }

        int width = drawable.getIntrinsicWidth();
        int height = drawable.getIntrinsicHeight();
        Bitmap bitmap = null;
        if (width > 0 && height > 0) {
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // The drawable only paints inside its bounds, so they must cover the new bitmap.
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
        }

        return bitmap;
    }

    private void initPaints() {
        path = new Path();
        shaderMatrix = new Matrix();
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
    }

    private void updatePath() {
        path.reset();

        // Per-corner radii take over as soon as any one of them is non-zero. Any corner left at 0
        // is then square, and cornerRadius is ignored.
        if (topLeftRadius == 0 && bottomLeftRadius == 0 && topRightRadius == 0 && bottomRightRadius == 0) {
            path.addRoundRect(bounds,
                    new float[]{
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius,
                            cornerRadius, cornerRadius, cornerRadius, cornerRadius
                    },
                    Path.Direction.CW);
            return;
        }

        // The array holds an x and y radius for each corner, clockwise from top-left: top-left,
        // top-right, bottom-right, bottom-left.
        path.addRoundRect(bounds,
                new float[]{
                        topLeftRadius, topLeftRadius,
                        topRightRadius, topRightRadius,
                        bottomRightRadius, bottomRightRadius,
                        bottomLeftRadius, bottomLeftRadius
                },
                Path.Direction.CW);
    }

    private void updateShader() {
        Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }

        // A null bitmap leaves fillPaint with whatever shader it already had, or with none on the
        // first draw.
        Bitmap bitmap = drawableToBitmap(drawable);
        if (bitmap == null) {
            return;
        }

        shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

        // scale stays 1 and the matrix stays identity when the bitmap already matches the view.
        // The later preScale puts the scaling before the translation, so dx and dy are measured in
        // scaled pixels.
        float scale = 1.0f;
        // Starts from identity, so nothing from an earlier drawable is applied again.
        shaderMatrix.reset();

        if (shapeType == CIRCLE) {
            // 算出放大比例
            int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
            // Makes the shorter bitmap side equal viewSize. A 400x300 bitmap in a 150 px view
            // gives scale 0.5, a 200x150 image, dx 25 and dy 0.
            scale = viewSize * 1.0f / size;

            // 算出多出的宽高
            float dx = (bitmap.getWidth() * scale - viewSize) / 2;
            float dy = (bitmap.getHeight() * scale - viewSize) / 2;
            // dx和dy取负，把图片向左上角移动，实现居中显示
            shaderMatrix.setTranslate(-dx, -dy);
        } else if (shapeType == ROUND_RECTANGLE || shapeType == OVAL) {
            // 图片宽高与View不一致时才需要缩放和平移
            if (bitmap.getWidth() != getWidth() || bitmap.getHeight() != getHeight()) {
                // Centre crop: the larger ratio makes the image cover both sides. A 100x100 bitmap
                // in a 300x200 view gives ratios 3 and 2, so scale 3, a 300x300 image, dx 0 and dy
                // 50, which trims 50 px from the top and from the bottom.
                float scaleW = getWidth() * 1.0f / bitmap.getWidth();
                float scaleH = getHeight() * 1.0f / bitmap.getHeight();
                // 为了填满，取更大的缩放比例
                scale = Math.max(scaleW, scaleH);
                // 算出多出的宽高
                float dx = (bitmap.getWidth() * scale - getWidth()) / 2;
                float dy = (bitmap.getHeight() * scale - getHeight()) / 2;
                // dx和dy取负，把图片向左上角移动，实现居中显示
                shaderMatrix.setTranslate(-dx, -dy);
            }


        }
        // 通过shader的矩阵进行缩放
        shaderMatrix.preScale(scale, scale);
        // 把变换矩阵赋值给shader
        shader.setLocalMatrix(shaderMatrix);

        fillPaint.setShader(shader);
    }




    @Override
    protected void onDraw(Canvas canvas) {

        // The paint is set before the drawable check, so a view without an image draws nothing at
        // all, border included.
        strokePaint.setColor(borderColor);
        strokePaint.setStrokeWidth(borderWidth);

        if (getDrawable() == null) {
            return;
        }


        // Rebuilt on every draw, so a new drawable or a new size takes effect at the next draw.
        updateShader();

        if (shapeType == ROUND_RECTANGLE) {
            updatePath();
            canvas.drawPath(path, fillPaint);
            canvas.drawPath(path, strokePaint);
        } else if (shapeType == CIRCLE) {
            // viewSize / 2 is integer division. viewSize 101 with a 4 px border gives radius 50 -
            // 2 = 48 and a centre of 2 + 48 = 50.
            canvas.drawCircle(borderWidth / 2 + radius, borderWidth / 2 + radius, radius, fillPaint);
            canvas.drawCircle(borderWidth / 2 + radius, borderWidth / 2 + radius, radius, strokePaint);
        } else {
            //椭圆
            canvas.drawOval(bounds, fillPaint);
            canvas.drawOval(bounds, strokePaint);
        }

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (shapeType == CIRCLE) {
            // Uses the sizes from the measure specs, not the size that super measured, then forces
            // a square. A spec size of 0 on either side leaves the circle with no size.
            viewSize = Math.min(View.MeasureSpec.getSize(widthMeasureSpec), View.MeasureSpec.getSize(heightMeasureSpec));
            radius = viewSize / 2 - borderWidth / 2;
            // 圆形高度设置为一样
            setMeasuredDimension(viewSize, viewSize);
        }

    }


    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Circle views never set bounds; they draw from viewSize and radius instead.
        if (shapeType == ROUND_RECTANGLE || shapeType == OVAL) {
            bounds = new RectF(borderWidth / 2, borderWidth / 2,
                    w - borderWidth / 2, h - borderWidth / 2);
        }

    }

}
