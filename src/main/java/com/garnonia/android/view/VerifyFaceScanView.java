/*
 * Draws a face scan screen: a dim mask around a viewfinder rectangle, the viewfinder border, a
 * hint above it and a scan line image sliding down inside it. The constructor sizes and places the
 * rectangle once, from resources and the screen size. Each onDraw paints everything, moves the
 * line and schedules a redraw of the viewfinder area 10 ms later, which keeps the animation going.
 */
package com.garnonia.android.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;

import com.garnonia.android.saas.R;

/**
 *人脸核身
 */
public final class VerifyFaceScanView extends View {
    private Rect frameRect;  // 取景框矩形

    private int frameWidth = -1;// 取景框宽度
    private int frameHeight = -1;// 取景框高度
    private int frameTopOffset = -1;// 取景框距离屏幕顶端的距离
    private int frameSideMargin = 60;// 取景框距离屏幕左右两端的距离

    private int frameBottom;// 取景框底部位置

    private Bitmap frameBitmap;// 取景框内部图案，如果图案不为null，则对图案进行渲染
    private int frameLineColor;// 取景框边框线颜色(当没有图案时)

    private int maskColor;// 遮罩从层颜色

    private int scanLineHeight = 58;// 扫描线的高度(渲染区域的高度)
    private Bitmap scanLineBitmap;//扫描的图片
    private int scanLineY;// 扫描线初始Y轴位置

    private int textOffset = 30;// 文字提示距离取景框顶部的距离
    private int textSize = 16;// 文字大小(sp)

    /**
     * Static, so all instances share the density read by the most recently constructed one.
     */
    private static float density; // 像素密度的比例因子
    private int marginPx; // 20dp

    private Paint paint;// 画笔
    private Context context;
    private Rect scanRect = new Rect();//扫描区域矩形

    private WindowManager windowManager = null;

    boolean initialized;

    public VerifyFaceScanView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density; // 获取像素密度的比例因子
        marginPx = (int) (20 * density); //20dp
        paint = new Paint();
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.color_4d000000);// 阴影区域背景
        frameLineColor = resources.getColor(R.color.color_5e83fe);// 框底线颜色
        // 设置取景框尺寸
        frameWidth = (int) resources.getDimension(R.dimen.ui_244dp);
        frameHeight = (int) resources.getDimension(R.dimen.ui_243dp);
        frameTopOffset = (int) resources.getDimension(R.dimen.ui_120dp);
        // 初始化各资源属性
        textSize = (int) resources.getDimension(R.dimen.text_16sp);
        textOffset = (int) resources.getDimension(R.dimen.ui_20dp);
        this.context = context;
        // Loaded once here; onDraw stretches it into scanRect.
        scanLineBitmap=((BitmapDrawable)getResources().getDrawable(R.drawable.ic_scan_line)).getBitmap();

        // 获取默认取景框图片的尺寸
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, not the pixels. The frame image's size then replaces the
        // dimension values read above.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), R.drawable.ic_scan_frame, options);
        frameWidth = options.outWidth;
        frameHeight = options.outHeight;

        // Must be fetched before computeFrameRect, which reads the display size through it.
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        computeFrameRect();// 计算取景框矩形大小
    }

    /**
     * Centres the viewfinder horizontally when the screen is wider than frameWidth plus 120 px of
     * margins; otherwise it shrinks to a square 60 px in from each side. Screen 1080 with frame
     * 600: 1080 > 720, so left = 240. Screen 700: width and height become 580 and left is 60.
     */
    private void computeFrameRect() {

        // 获取屏幕宽
        Point point = new Point();
        windowManager.getDefaultDisplay().getSize(point);
        int screenWidth = point.x;

        int left, top;
        // 计算取景框左边离屏幕左边的距离
        if (screenWidth > (frameWidth + frameSideMargin * 2)) {
            left = (screenWidth - frameWidth) / 2; // 确定中心位置
            // 设置顶部偏移量 frameTopOffset == -1 使用居中位置，否则等于frameTopOffset
            top = this.frameTopOffset != -1 ? this.frameTopOffset : (point.y - frameHeight) / 2;
            frameRect = new Rect(left, top, left + frameWidth, top + frameHeight);
        } else {
            frameWidth = screenWidth - frameSideMargin * 2;
            frameHeight = frameWidth;
            left = frameSideMargin;
        }
        // 设置顶部偏移量 frameTopOffset == -1 使用居中位置，否则等于frameTopOffset
        top = this.frameTopOffset != -1 ? this.frameTopOffset : (point.y - frameHeight) / 2;
        // Built after the branch, so both cases end with this rectangle.
        frameRect = new Rect(left, top, left + frameWidth, top + frameHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Done on the first draw only: the scan line starts at the frame top.
        if (!initialized) {
            initialized = true;
            scanLineY = frameRect.top; // 赋予扫描线初始值
            frameBottom = frameRect.bottom; // 设置底部内容边界位置
        }
        int width = canvas.getWidth();
        int height = canvas.getHeight();

        // 渲染遮罩蒙层(使用块渲染方式，而不是圆形渲染)
        paint.setColor(maskColor);
        // Four rectangles cover everything outside the frame: full-width bands above and below it,
        // and the side strips between its top and bottom.
        canvas.drawRect(0, 0, width, frameRect.top, paint);    // 蒙层顶部
        canvas.drawRect(0, frameRect.top, frameRect.left, frameRect.bottom, paint); // 蒙层左边自下而上
        canvas.drawRect(frameRect.right, frameRect.top, width, frameRect.bottom, paint); // 蒙层右边自下而上
        canvas.drawRect(0, frameRect.bottom, width, height, paint); // 底部 自上而下

        // 渲染边框
        if (frameBitmap != null) {  // 存在边框图案，则渲染图案
            // Restores full opacity so the frame image is not drawn with the alpha of the mask
            // colour.
            paint.setAlpha(0xFF);
            canvas.drawBitmap(frameBitmap, frameRect.left, frameRect.top, paint);
        } else {// 不存在边框图案，则渲染取景框线
            paint.setColor(frameLineColor);
            // Without a frame image, the border is drawn as four 2 px rectangles along the frame
            // edges.
            canvas.drawRect(frameRect.left, frameRect.top, frameRect.right, frameRect.top + 2, paint); // 顶部
            canvas.drawRect(frameRect.left, frameRect.top + 2, frameRect.left + 2, frameRect.bottom, paint); // 左边自下而上
            canvas.drawRect(frameRect.left + 2, frameRect.bottom - 2, frameRect.right, frameRect.bottom, paint); // 底部自左至右
            canvas.drawRect(frameRect.right - 2, frameRect.top + 2, frameRect.right, frameRect.bottom - 2, paint); // 右边自下而上
        }

        // 扫描线移动到合适位置
        scanLineY += 5;
        // The line moves 5 px per draw and wraps once its 58 px image would reach the frame
        // bottom. With top 300 and bottom 900, it restarts when scanLineY reaches 842.
        if (scanLineY + scanLineHeight >= frameRect.bottom) {
            scanLineY = frameRect.top;
        }
        //画提示文字
        paint.setColor(Color.WHITE);
        // textSize already holds pixels from the dimension resource, which is the unit setTextSize
        // takes.
        paint.setTextSize(textSize);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        String tips=getResources().getString(R.string.saas_verify_face_tip);
        // The hint is centred horizontally, with its baseline textOffset above the frame top.
        canvas.drawText(tips, (width - paint.measureText(tips)) / 2, frameRect.top - textOffset, paint);
        //画扫码线
        if (scanLineBitmap == null) {
            // When there is no scan image, a 6 px bar in the border colour is drawn centred on
            // scanLineY.
            paint.setColor(frameLineColor);
            canvas.drawRect(frameRect.left + 1, scanLineY - 3, frameRect.right - 1, scanLineY + 3, paint);
        }else {
            scanRect.left = frameRect.left;
            scanRect.right = frameRect.right;
            scanRect.top = scanLineY;
            scanRect.bottom = scanLineY + scanLineHeight;
            // A null source rect draws the whole image, scaled into scanRect: frame-wide and 58 px
            // tall.
            canvas.drawBitmap(scanLineBitmap, null, scanRect, paint);
        }
        // 重绘（对制定区域局部刷新，更为高效）
        postInvalidateDelayed(10, frameRect.left, frameRect.top, frameRect.right, frameRect.bottom);
    }

}
