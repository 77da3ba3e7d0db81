package net.selvavik.Netlogger;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.util.TypedValue;

/**
 * Text view that picks the largest pixel size, from 100 down to 10, at which its longest line fits
 * the view's width and all its lines its height.
 */
public class AutoResizeTextView extends AppCompatTextView {

    int numberLine = 1;
    String modelText;

    public AutoResizeTextView(Context context) {
        super(context);
    }

    public AutoResizeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Runs after every layout pass, so the size follows the current width, height and text.
        resize();
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        // A new text in a view of fixed size is laid out again only on request.
        requestLayout();
    }

    private void resize() {

        int h = this.getHeight();
        int w = this.getWidth();
        float size = this.getTextSize();

        float textHeight;
        float textWidth;

        // Always restarts from 100px instead of the current size, so text can grow again when more
        // space appears.
        size = 100;
        Paint p = new Paint();
        p.setTextSize(size);

        Paint.FontMetrics fm = p.getFontMetrics();
        textHeight = Math.abs(fm.top) + Math.abs(fm.descent);

        // Only the longest line is measured for width.
        setModelText(this.getText().toString());
        textWidth = p.measureText(modelText);

        // Shrink the text until the longest line and all the lines fit, but not below 10px
        while (w < textWidth || h < textHeight * numberLine) {
            if (10 >= size) {
                size = 10;
                break;
            }
            size--;
            p.setTextSize(size);
            fm = p.getFontMetrics();
            textHeight = Math.abs(fm.top) + Math.abs(fm.descent);
            textWidth = p.measureText(modelText);
        }
        // Pixel units, to match the Paint measurements above.
        setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }

    protected void setModelText(String inputString){
        String[] tmpStrArray = null;
        boolean  isMultilineString;

        // A null input leaves modelText and numberLine unchanged.
        if( inputString != null ) {
            tmpStrArray = inputString.split("\n");
            numberLine = tmpStrArray.length;
            isMultilineString = (tmpStrArray.length > 1);
            if (isMultilineString) {
                String longestString = null;
                for (int i = 0; i < tmpStrArray.length; i++) {
                    if (null == longestString) {
                        longestString = tmpStrArray[i];
                    } else {
                        // >= keeps the earlier line when lengths tie; length counts chars, not
                        // drawn width.
                        longestString = (longestString.length() >= tmpStrArray[i].length()) ? longestString : tmpStrArray[i];
                    }
                }
                modelText = longestString;
            }else{
                modelText = inputString;
            }
        }
    }
}
