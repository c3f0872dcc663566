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
		port.SetPrintDelta(1);
		assertEquals(1200, port.sendbuffer(new byte[1200]));
		assertEquals(Arrays.asList(512, 512, 176), writes);
		assertEquals(0, port.sendbuffer(new byte[0]));
	}

	@Test
	public void twoBondedDevicesWithOneNameGiveNoMac() {
		BluetoothDevice first = ShadowBluetoothDevice.newInstance("00:02:5B:00:00:01");
		shadowOf(first).setName("Printer1");
		BluetoothDevice second = ShadowBluetoothDevice.newInstance("00:02:5B:00:00:02");
		shadowOf(second).setName("Printer1");
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		adapter.setEnabled(true);
		adapter.setBondedDevices(new HashSet<>(Arrays.asList(first, second)));
		btOperation port = new btOperation();
		port.getLocalAdapter();
		assertNull(port.GetBTDevicesMAC("Printer1"));
	}
}
