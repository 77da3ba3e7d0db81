/*
 * Paints a fixed scene on each draw: black background, blue square, red circle and a bitmap, all
 * sharing one paint.
 */
package net.selvavik.Netlogger;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

class DrawView extends View {

    Paint fill_paint = new Paint();

    RectF rf = new RectF(0,0,100,100);

    /**
     * Decoded once, as fields initialise after the super constructor has set the context; each
     * draw reuses it.
     */
    private Bitmap img = BitmapFactory.decodeResource(getContext().getResources(),
            R.drawable.star2);

    public DrawView(Context context) {
        super(context);
    }

    @Override
    public void onDraw(Canvas c) {

        // cはキャンバスのこと。
        // 背景を黒とする
        c.drawColor(Color.BLACK);

        // 四角形を書く
        fill_paint.setStyle(Paint.Style.FILL);
        fill_paint.setColor(Color.BLUE);
        c.drawRect(100, 100, 200, 200, fill_paint);

        // 円を書く
        fill_paint.setColor(Color.RED);
        // rf is a 100 by 100 box at the origin, so this draws a circle touching the square's
        // top-left corner.
        c.drawOval(rf, fill_paint);

        // 画像を描く
        c.drawBitmap(img, 50, 350, fill_paint);
    }
}
