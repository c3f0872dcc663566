package com.torvozo.apptracking;

import android.app.Activity;
import android.os.Bundle;

/**
 * Has no UI and closes as soon as it is created. AppTrackingTask starts it after the tracking page
 * has been open for a second.
 */
public class AppTrackingActivity extends Activity{
	@Override
    public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		finish();
    }

}
