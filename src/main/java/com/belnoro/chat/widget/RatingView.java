/*
 * Five-star rating bar drawn from two bitmaps. The type attribute picks which bitmap marks chosen
 * stars. onSizeChanged derives star size and spacing, and onTouchEvent turns the touch position
 * into a rating of at most 5 and notifies the listener. onDraw then paints the stars below the
 * rating with the chosen bitmap.
 */
package com.belnoro.chat.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.belnoro.chat.R;

public class RatingView extends View {

    private Bitmap pressedBitmap;
    private Bitmap normalBitmap;

    private Paint paint;
    private int viewWidth;
    private int viewHeight;
    private Rect dstRect,srcRect;
    private int starWidth,starSpacing;//星星之间的间隔

    private OnRatingChangedListener listener;
    private int rating=0;

    public RatingView(Context context) {
        this(context,null);
    }

    public RatingView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray typedArray = context.obtainStyledAttributes(attrs,R.styleable.RatingViewViviSDK);
        int type = typedArray.getInt(R.styleable.RatingViewViviSDK_type,1);
        typedArray.recycle();

        // Type 2 swaps the two images, so chosen stars use the normal image and the rest use the
        // pressed one.
        if (type==1){
            pressedBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.chat_evalute_star_pressed);
            normalBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.chat_evalute_star_normal);
        }else if(type==2) {
            pressedBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.chat_evalute_star_normal);
            normalBitmap = BitmapFactory.decodeResource(getResources(),R.mipmap.chat_evalute_star_pressed);
        }

        paint = new Paint();
        paint.setAntiAlias(true);//设置抗锯齿
    }

    public int getRating() {
        return rating;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i=0;i<5;i++){
            int starStart = i*(starWidth+starSpacing);
            dstRect=new Rect(starStart,0,starStart+starWidth,viewHeight);
            //填充选择星星
            if(i<rating){
                canvas.drawBitmap(pressedBitmap,srcRect,dstRect,paint);
            }else{
                canvas.drawBitmap(normalBitmap,srcRect,dstRect,paint);
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Stars are square with a side equal to the view height, and the leftover width is split
        // into four gaps; e.g. w=400 and h=40 give a spacing of 50, with stars starting at 0, 90,
        // 180, 270 and 360.
        starWidth=h;
        starSpacing=(w-starWidth*5)/4;

        viewWidth=w;
        viewHeight=h;
        // The source rect covers the full pressed bitmap, is made only once, and is then used for
        // both bitmaps.
        if(srcRect==null)
        srcRect=new Rect(0,0,pressedBitmap.getWidth(),pressedBitmap.getHeight());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        // Every touch action, including moves, sets the rating from the touched fraction of the
        // width; e.g. x=150 on a 400px view gives ceil(1.875)=2. Only the upper bound is clamped.
        rating = (int) Math.ceil(x/viewWidth*5.0F);
        if(rating>5) rating = 5;
        if(listener!=null)listener.onRatingChanged(this);

        invalidate();//重绘
        return true;
    }

    public void setOnRatingChangedListener(OnRatingChangedListener listener){
        this.listener = listener;
    }

    public interface OnRatingChangedListener{
        void onRatingChanged(View v);
    }
}
