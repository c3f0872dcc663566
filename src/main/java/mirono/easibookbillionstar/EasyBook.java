package mirono.easibookbillionstar;

import android.app.Application;

import rego.PrintLib.regoPrinter;

/**
 * Holds one regoPrinter for the whole process. Activities reach it through getApplication(), so it
 * is created before any activity's onCreate.
 */
public class EasyBook extends Application {
	public regoPrinter regoprint = null;

	@Override
	public void onCreate() {
		super.onCreate();
        regoprint = new regoPrinter();
	}
}
