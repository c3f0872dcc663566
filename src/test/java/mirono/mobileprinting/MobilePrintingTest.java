package mirono.mobileprinting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.net.Uri;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.DataInputStream;
import java.io.PipedInputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import mirono.easibookbillionstar.EasyBook;
import mirono.easibookbillionstar.R;
import rego.PrintLib.PortOperation.btOperationTest;
import rego.PrintLib.printLibException;

@RunWith(RobolectricTestRunner.class)
public class MobilePrintingTest {

	@Before
	public void bondPrinterAndPhone() {
		btOperationTest.bond("00:02:5B:00:00:01", "Printer1", "11:22:33:44:55:66", "Phone");
	}

	private MobilePrinting open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The manifest routes the link to this screen.
		assertEquals(MobilePrinting.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return Robolectric.buildActivity(MobilePrinting.class, intent).setup().get();
	}

	private void connect(MobilePrinting activity, String name) {
		((EditText) activity.findViewById(R.id.BTName)).setText(name);
		activity.findViewById(R.id.connect).performClick();
	}

	@Test
	public void linkShowsDecodedTextOrError() {
		MobilePrinting activity = open("mobileprinting://print?print=Hello%20World");
		assertNotNull(activity.getSupportActionBar());
		assertEquals("Hello World", ((TextView) activity.findViewById(R.id.printText)).getText().toString());

		activity = open("mobileprinting://print");
		assertEquals("Error: Print Content Error", ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) activity.findViewById(R.id.printText)).getText().toString());
	}

	@Test
	public void backMenuItemFinishes() {
		MobilePrinting activity = open("mobileprinting://print?print=x");
		Menu menu = new PopupMenu(activity, activity.findViewById(R.id.print)).getMenu();
		activity.onCreateOptionsMenu(menu);
		activity.onOptionsItemSelected(menu.findItem(R.id.action_back));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void connectPrintClose() throws Exception {
		MobilePrinting activity = open("mobileprinting://print?print=Hello%20World");
		Button button = (Button) activity.findViewById(R.id.connect);
		connect(activity, "Printer1");
		assertEquals(activity.getString(R.string.pclose), button.getText().toString());
		assertFalse(activity.findViewById(R.id.BTName).isEnabled());

		long start = System.nanoTime();
		activity.findViewById(R.id.print).performClick();
		// The click returns at once: the sends and their 3 x 200 ms pauses run off the UI thread.
		assertTrue(System.nanoTime() - start < 600_000_000L);
		BluetoothSocket socket = ReflectionHelpers.getStaticField(ShadowBluetoothDevice.class, "bluetoothSocket");
		PipedInputStream sink = shadowOf(socket).getOutputStreamSink();
		// ESC @, ESC d 100, ESC ! 0, the text, ESC d 100
		byte[] expected = "\u001b@\u001bdd\u001b!\u0000Hello World\u001bdd".getBytes("GB2312");
		byte[] sent = new byte[expected.length];
		new DataInputStream(sink).readFully(sent);
		assertArrayEquals(expected, sent);

		button.performClick();
		assertEquals(activity.getString(R.string.connect), button.getText().toString());
		assertTrue(activity.findViewById(R.id.BTName).isEnabled());
		activity.findViewById(R.id.print).performClick();
		assertEquals(0, sink.available());
		// The closed connection's code is refused.
		assertThrows(printLibException.class,
				() -> ((EasyBook) activity.getApplication()).regoprint.ASCII_Reset(1));
	}

	@Test
	public void connectErrorsLeaveScreenUnconnected() {
		MobilePrinting activity = open("mobileprinting://print?print=x");
		connect(activity, "");
		assertEquals("Error:port name empty", ShadowToast.getTextOfLatestToast());
		connect(activity, "Nobody");
		assertEquals("Error:no single bonded device named Nobody", ShadowToast.getTextOfLatestToast());
		connect(activity, "Phone");
		assertEquals("Error:Phone is not a printer", ShadowToast.getTextOfLatestToast());
		assertEquals(activity.getString(R.string.connect),
				((Button) activity.findViewById(R.id.connect)).getText().toString());
		assertTrue(activity.findViewById(R.id.BTName).isEnabled());
	}
}
