/*
 * Activity that only shows the privacy layout, with no logic of its own.
 */
package net.selvavik.Netlogger;

import android.app.Activity;
import android.os.Bundle;

public class Privacy extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.privacy);
	}	
}
