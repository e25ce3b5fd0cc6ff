package com.brimefen.fb2epub;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Only logs its creation; it sets no content view.
 */
public class OpenActivity extends Activity{

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        Log.i("Fb2Epub","OpenActivity");
	}
}
