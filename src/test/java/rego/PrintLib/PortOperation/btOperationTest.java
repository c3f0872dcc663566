/*
 * Checks btOperation on its own under Robolectric: sendbuffer's 512-byte blocking, its zero result
 * when a write fails, and the name-to-MAC lookup when names repeat. The static bond helper also
 * sets up the bonded devices that other tests connect to.
 */
package rego.PrintLib.PortOperation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class btOperationTest {

	@Test
	public void sendbufferWritesBlocksOf512AndGivesZeroOnError() {
		final List<Integer> writes = new ArrayList<>();
		btOperation port = new btOperation();
		// Records each block length and throws on a zero-length write, making that write fail.
		port.mmOutStream = new OutputStream() {
			@Override
			public void write(int b) {
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				if (len == 0) {
					throw new IOException("broken");
				}
				writes.add(len);
			}
		};
		// One millisecond keeps the pauses between blocks short.
		port.SetPrintDelta(1);
		assertEquals(1200, port.sendbuffer(new byte[1200]));
		// The 1200 bytes split as 512 + 512 + 176.
		assertEquals(Arrays.asList(512, 512, 176), writes);
		assertEquals(0, port.sendbuffer(new byte[0]));
	}

	/** Enables the adapter and bonds one device for each MAC and name pair. */
	public static void bond(String... macAndName) {
		Set<BluetoothDevice> devices = new HashSet<>();
		// Arguments come in MAC and name pairs; an odd count reads past the end of the array and
		// throws.
		for (int i = 0; i < macAndName.length; i += 2) {
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(macAndName[i]);
			shadowOf(device).setName(macAndName[i + 1]);
			devices.add(device);
		}
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		adapter.setBondedDevices(devices);
	}

	@Test
	public void twoBondedDevicesWithOneNameGiveNoMac() {
		bond("00:02:5B:00:00:01", "Printer1", "00:02:5B:00:00:02", "Printer1");
		btOperation port = new btOperation();
		port.getLocalAdapter();
		// Two bonded devices share the name, so there is no single match and the lookup gives
		// null.
		assertNull(port.GetBTDevicesMAC("Printer1"));
	}
}
