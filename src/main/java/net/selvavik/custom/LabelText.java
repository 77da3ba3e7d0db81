/*
 * Builds a frame that stacks a large bold right-aligned value over a background colour with a
 * small caption drawn above it. The constructor that takes XML attributes creates both children
 * and fills them from the unprefixed attributes Text, Label and BackgroundColor, falling back to
 * defaults. setText and setLabel then replace the words, but only after that constructor has built
 * the children.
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

public class LabelText extends FrameLayout {

	private TextView text = null;
	private TextView label = null;
	private Button imageButton = null;

	/**
	 * Creates no children, so setText and setLabel can only be used on views built with the
	 * attribute constructor.
	 */
	public LabelText(Context context) {
		super(context);
	}

	public LabelText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	/**
	 * Both children are built with the same attrs, so they also pick up the view's own XML
	 * attributes; null namespace means the custom names are read without a prefix.
	 */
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
		// The cast applies before the multiply, e.g. a 25.4 px digit becomes 25, giving a height
		// of 150 px.
		text.setHeight((int)digitWidth * 6);
		text.setTextSize(45);
		text.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		text.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
		addView(text);
		text.setPadding(10, 10, 10, 10);
		text.setTextColor(Color.rgb(0, 0, 0));
		
		label = new TextView(context, attrs);
		val = attrs.getAttributeValue(null, "Label");
		if (val != null) {
			label.setText(val);
		} else {
			label.setText("label");
		}
		// Added after text, so FrameLayout draws it on top.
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
}
