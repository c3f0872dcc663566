package mirono.mobileprinting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import mirono.easibookbillionstar.EasyBook;
import mirono.easibookbillionstar.R;

import java.net.URLDecoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import rego.PrintLib.printLibException;
import rego.PrintLib.regoPrinter;

/**
 * bConnect is true while no printer is connected. It toggles on each press of the connect button.
 */
public class MobilePrinting extends ActionBarActivity implements
		View.OnClickListener {

	private EditText mBTText = null;
	private Button mBTConnect = null;
	private boolean bConnect = true;
	private String mPrintContent = "";
	private int iObjectCode = 0;
	private int mFeedNum = 100;
	private int mPrintType = 0;
	private int mConnectType;

	private EasyBook printApp = null;
	private regoPrinter mobileprint = null;

	private Button mPrint = null;
	private boolean mBPrint = true;
	private TextView mText = null;
	// Prints run here, one after another, so the Bluetooth writes and pauses never hold the UI thread.
	private final ExecutorService mPrintExecutor = Executors.newSingleThreadExecutor();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mobile_printing);

		mBTText = (EditText) findViewById(R.id.BTName);
		mBTConnect = (Button) findViewById(R.id.connect);

		mBTConnect.setOnClickListener(this);

		mText = (TextView) findViewById(R.id.printText);

		printApp = (EasyBook) getApplication();
		mobileprint = printApp.regoprint;

		mPrint = (Button) findViewById(R.id.print);

		Intent intent = getIntent();
		Uri uri = intent.getData();

		// With no URI the content stays "". If decoding fails, the toast is shown and the text is
		// still displayed as it stands.
		if(uri != null)
			mPrintContent = uri.getQueryParameter("print");

		try
		{
			mPrintContent = URLDecoder.decode(mPrintContent, "utf-8");
		}catch(Exception e)
		{
			Toast.makeText(this, "Error: Print Content Error", Toast.LENGTH_SHORT).show();
		}
		mText.setText(mPrintContent);


		try {
			// The library is initialised before bonded devices are queried. A failure is only
			// logged, and the screen stays usable.
			mobileprint.CON_InitPrintLib();
			mobileprint.CON_GetBoundDevice();
		} catch (printLibException e) {
			e.printStackTrace();
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_mobile_printing, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here.
		boolean ret = true;

		int id = item.getItemId();
		// Consumes the back action itself; every other item goes to the superclass.
		if (id == R.id.action_back)
		{
			finish();
		}
		else
		{
			ret = super.onOptionsItemSelected(item);
		}

		return ret;
	}

	private void initiatePrint() {
		// The print button gets a listener only after a successful connect and loses it on close,
		// so pressing it while disconnected does nothing.
		mPrint.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				mPrintExecutor.execute(new Runnable() {
					@Override
					public void run() {
						Print();
					}
				});

			}

		});
	}

	private void BTConnect() {

		String strName = mBTText.getText().toString();

		if (strName.length() == 0) {
			Toast.makeText(this, "Error:port name empty", Toast.LENGTH_SHORT)
					.show();
		} else {

			if (bConnect == true) {
				try {
					iObjectCode = mobileprint.CON_ConnectDevice(strName);
				} catch (printLibException e) {
					Toast.makeText(this, e.GetMessage(), Toast.LENGTH_LONG)
							.show();
					iObjectCode = 0;
				} finally {
					// This runs after the catch too; there iObjectCode has been reset to 0, so a
					// failed connect leaves the UI unchanged.
					if (iObjectCode != 0) {
						mBTText.setEnabled(false);
						bConnect = false;
						mBTConnect.setText(R.string.pclose);

						// With connect type 0, Print skips CON_PageEnd.
						mConnectType = 0;
						mPrintType = 0;
						
					initiatePrint();
					}
				}
			} else {
				try {
					mobileprint.CON_CloseConnect(iObjectCode);

					// UI state is reset only if CON_CloseConnect did not throw. Otherwise the
					// button still reads close.
					mPrint.setOnClickListener(null);


					mBTText.setEnabled(true);
					bConnect = true;
					mBTConnect.setText(R.string.connect);
				} catch (printLibException e) {
					e.printStackTrace();
				}
			}

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mPrintExecutor.shutdown();

		// Closes only a connection that is still open.
		if (bConnect == false) {
			try {
				mobileprint.CON_CloseConnect(iObjectCode);
			} catch (printLibException e) {
				e.printStackTrace();
			}
		}
	}

	public void Print() {

		try {
			// Order: reset, feed mFeedNum lines (100), plain format, speed 1, text, feed again.
			// Each send is followed by a 200 ms pause on the calling thread.
			mobileprint.ASCII_Reset(iObjectCode);

			int num = mFeedNum;

			if (mBPrint && num > 0) {

				mobileprint.ASCII_FeedLines(iObjectCode, num);
			}
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			mobileprint.ASCII_FormatString(iObjectCode, false, false, false,
					false, false);

			String strText = mText.getText().toString();

			mobileprint.CON_SetSpeed(iObjectCode,
					regoPrinter.PrintSpeed._PS_SPEED_1);

			// Text is encoded as GB2312 before sending.
			mobileprint.ASCII_SendString(iObjectCode, strText, "GB2312");

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (num > 0)
				mobileprint.ASCII_FeedLines(iObjectCode, num);

			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			if (mConnectType == 1) {
				mobileprint.CON_PageEnd(iObjectCode, false, false, 0);
			}

		} catch (printLibException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		switch (id) {
		case R.id.connect:
			BTConnect();
			break;
		default:
			break;
		}
	}
}
