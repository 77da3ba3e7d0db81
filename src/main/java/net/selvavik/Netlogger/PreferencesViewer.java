/*
 * Read-only view listing every entry of the app's default shared preferences as key=value lines in
 * the ListView of the pfmain layout.
 */
package net.selvavik.Netlogger;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Map;

public class PreferencesViewer extends Activity {
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pfmain);

		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
		sp.edit().commit();
		Map<String, ?> map = sp.getAll();
		CharSequence[] list = new CharSequence[map.size()];

		int i=0;
		// The array is sized from map.size(), so it fills exactly; entries keep the map's
		// iteration order with no sorting, and values print through string concatenation.
		for (String key : map.keySet()) {
			list[i++] = key + "=" + map.get(key);
		}
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_list_item_1, list);
		ListView listView = findViewById(R.id.ListView01);
		listView.setAdapter(adapter);

	}
}
