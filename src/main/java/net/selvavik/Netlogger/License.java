/*
 * Shows the license layout as a screen of its own, with nothing else.
 */
package net.selvavik.Netlogger;

import android.app.Activity;
import android.os.Bundle;

public class License extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.license);

    }
}
