package net.selvavik.Netlogger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

public class License extends Activity{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context ctx = getApplicationContext();
        // Only shows the static license layout.
        setContentView(R.layout.license);

    }
}
