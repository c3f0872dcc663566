/*
 * Drives an ESC/POS printer over one btOperation port. CON_ConnectDevice resolves a bonded
 * device's name to its MAC, checks it, opens it and issues a fresh object code. Every later call
 * passes that code to checkObjectCode, which throws unless it matches the live one, so calls must
 * come after a successful connect and before close. Byte commands go through send, which requires
 * the port to accept the whole buffer, while CON_SetSpeed and CON_PageEnd act on the port's own
 * state.
 */
package rego.PrintLib;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import rego.PrintLib.PortOperation.btOperation;

/**
 * The print library: one Bluetooth printer connection at a time, named by the object code that
 * CON_ConnectDevice returns. Every command goes out as ESC/POS bytes through btOperation.
 */
public class regoPrinter {

	private static final String TAG = "regoPrinter";

	/// 打印速度 Print speed: the pause in ms between the chunks of the next send
	public enum PrintSpeed {
		_PS_SPEED_1(100);

		/**
		 * Milliseconds that CON_SetSpeed passes to the port; it is read directly because the enum
		 * is nested in this class.
		 */
		private final int iDelta;

		PrintSpeed(int iDelta) {
			this.iDelta = iDelta;
		}
	}

	private final btOperation mPort = new btOperation();
	/**
	 * Code of the open connection, or 0 when none is open.
	 */
	private int mObjectCode = 0;
	/**
	 * Never reset, so each connect yields a new code: after a close and a reconnect, code 1 no
	 * longer matches the live code 2.
	 */
	private int mLastCode = 0;

	public static void printDebug(String strMessage) {
		Log.d(TAG, strMessage);
	}

	public void CON_InitPrintLib() throws printLibException {
		if (!mPort.getLocalAdapter()) {
			throw new printLibException("Error:bluetooth adapter not available");
		}
	}

	public ArrayList<String> CON_GetBoundDevice() {
		return mPort.GetBoundDevice();
	}

	public int CON_ConnectDevice(String strName) throws printLibException {
		CON_InitPrintLib();
		String strMac = mPort.GetBTDevicesMAC(strName);
		if (strMac == null) {
			throw new printLibException("Error:no single bonded device named " + strName);
		}
		if (!mPort.checkValidMac(strMac)) {
			throw new printLibException("Error:" + strName + " is not a printer");
		}
		if (mPort.openport(strMac) != 0) {
			throw new printLibException("Error:can't connect to " + strName);
		}
		mPort.devMac = strMac;
		mObjectCode = ++mLastCode;
		return mObjectCode;
	}

	public void CON_CloseConnect(int iObjectCode) throws printLibException {
		checkObjectCode(iObjectCode);
		if (mPort.closeport() == 0) {
			throw new printLibException("Error:close port failed");
		}
		// Zeroing the live code makes every later call that uses the closed connection's code fail
		// in checkObjectCode.
		mObjectCode = 0;
	}

	public void CON_SetSpeed(int iObjectCode, PrintSpeed speed) throws printLibException {
		checkObjectCode(iObjectCode);
		mPort.SetPrintDelta(speed.iDelta);
	}

	/** Sends the queued page; the other arguments have no use in this library. */
	public void CON_PageEnd(int iObjectCode, boolean bArg1, boolean bArg2, int iArg3)
			throws printLibException {
		checkObjectCode(iObjectCode);
		if (!mPort.sendPage()) {
			throw new printLibException("Error:page not sent");
		}
	}

	public void ASCII_Reset(int iObjectCode) throws printLibException {
		send(iObjectCode, new byte[] { 0x1B, 0x40 });
	}

	public void ASCII_FeedLines(int iObjectCode, int iLines) throws printLibException {
		// The cast keeps the low 8 bits, so 300 lines becomes 44.
		send(iObjectCode, new byte[] { 0x1B, 0x64, (byte) iLines });
	}

	/** ESC ! n: bit 0 small font, 3 bold, 4 double height, 5 double width, 7 underline. */
	public void ASCII_FormatString(int iObjectCode, boolean bSmallFont, boolean bBold,
			boolean bDoubleHeight, boolean bDoubleWidth, boolean bUnderline)
			throws printLibException {
		// Example: bold and underline give 0x08 | 0x80 = 0x88, sent as 1B 21 88.
		int n = (bSmallFont ? 0x01 : 0) | (bBold ? 0x08 : 0) | (bDoubleHeight ? 0x10 : 0)
				| (bDoubleWidth ? 0x20 : 0) | (bUnderline ? 0x80 : 0);
		send(iObjectCode, new byte[] { 0x1B, 0x21, (byte) n });
	}

	public void ASCII_SendString(int iObjectCode, String strText, String strEncoding)
			throws printLibException {
		try {
			send(iObjectCode, strText.getBytes(strEncoding));
		} catch (UnsupportedEncodingException e) {
			throw new printLibException("Error:unknown encoding " + strEncoding);
		}
	}

	private void send(int iObjectCode, byte[] szBuffer) throws printLibException {
		checkObjectCode(iObjectCode);
		// A short write counts as failure; an empty buffer passes, since 0 is not less than 0.
		if (mPort.sendbuffer(szBuffer) < szBuffer.length) {
			throw new printLibException("Error:send failed");
		}
	}

	private void checkObjectCode(int iObjectCode) throws printLibException {
		// The zero test matters: with no connection mObjectCode is 0, so without it a caller
		// passing 0 would match.
		if (iObjectCode == 0 || iObjectCode != mObjectCode) {
			throw new printLibException("Error:printer not connected");
		}
	}
}
