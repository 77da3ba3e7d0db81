/*
 * Builds the same stacked frame as LabelText, adding a second, smaller left-aligned value behind
 * the caption. Children are added in the order value, secondary value, caption, so the caption
 * draws on top of both and the two values share the bottom edge at opposite sides. Text, Text2,
 * Label and BackgroundColor are read as unprefixed XML attributes, each with a default. The
 * setters replace the words only on views created through the attribute constructor, since the
 * single-argument constructor builds no children.
 */
package net.selvavik.custom;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

public class LabelText2 extends FrameLayout {

	private TextView text = null;
	private TextView label = null;
	private TextView text2 = null;
	private Button imageButton = null;

	public LabelText2(Context context) {
		super(context);
	}
	/**
	 * The only constructor that runs init, so it alone yields usable setters.
	 */
	public LabelText2(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}
	
	private void init(Context context, AttributeSet attrs) {
		text = new TextView(context, attrs);
		String val = attrs.getAttributeValue(null, "Text");
		if (val != null) {
			text.setText(val);
		} else {
			text.setText("TEXT");
		}
		Paint digitPaint = new Paint();
		digitPaint.setColor(Color.WHITE);
		digitPaint.setTextSize(45);
		digitPaint.setAntiAlias(true);
		// the height is derived from the width of a single digit
		float digitWidth = digitPaint.measureText("0");
		// Height is six truncated digit widths of a 45 px paint, e.g. width 25.4 gives 25 × 6 =
		// 150 px.
		text.setHeight((int)digitWidth * 6);
		text.setTextSize(45);
		text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		addView(text);
		text.setPadding(10, 10, 10, 10);
		text.setTextColor(Color.rgb(0, 0, 0));
		
		// Shares the attrs, so it inherits the same XML attributes as the other children.
		text2 = new TextView(context, attrs);
		String val2 = attrs.getAttributeValue(null, "Text2");
		if (val2 != null) {
			text2.setText(val2);
		} else {
			text2.setText("00000/00000");
		}
		Paint digitPaint2 = new Paint();
		digitPaint2.setColor(Color.WHITE);
		digitPaint2.setTextSize(45);
		digitPaint2.setAntiAlias(true);
		// Still measured at size 45, so text2 gets the same height as text even though its text is
		// set to 20.
		digitWidth = digitPaint2.measureText("0");
		text2.setHeight((int)digitWidth * 6);
		text2.setTextSize(20);
		text2.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		// Left and bottom gravity keep it clear of the right-aligned main value in the shared
		// frame.
		text2.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		addView(text2);
		text2.setPadding(10, 10, 10, 10);
		text2.setTextColor(Color.rgb(0, 0, 0));
		
		label = new TextView(context, attrs);
		val = attrs.getAttributeValue(null, "Label");
		if (val != null) {
			label.setText(val);
		} else {
			label.setText("label");
		}
		// Added last, so it is drawn over both value views.
		addView(label);
		label.setPadding(10, 10, 10, 10);
		label.setTextColor(Color.rgb(0, 0, 0));
		
		String colorStr = attrs.getAttributeValue(null, "BackgroundColor");
		try {
			int color = Color.parseColor(colorStr);
			text.setBackgroundColor(color);
		} catch (Exception e) {
			text.setBackgroundColor(Color.rgb(200, 230, 230));
			e.printStackTrace();
		}
	}

	public void setText(String text) {
		this.text.setText(text);
	}
	public void setLabel(String label) {
		this.label.setText(label);
	}
	public void setText2(String text) {
		this.text2.setText(text);
	}
}
