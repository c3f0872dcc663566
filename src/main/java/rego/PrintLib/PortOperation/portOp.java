package rego.PrintLib.PortOperation;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A printer port: opened by name, then written and read through its streams.
 */
public abstract class portOp {

	/// 端口状态 Port state: 0 no adapter, 1 ready or closed, 2 connected
	public int ST_STATUS = 0;
	protected InputStream mmInStream;
	protected OutputStream mmOutStream;

	/** Returns 0 on success, else an error code. */
	public abstract int openport(String strPort);

	/** Returns 1 on success, 0 on failure. */
	public abstract int closeport();

	/** Returns the number of bytes written. */
	public abstract int sendbuffer(byte[] szBuffer);

	public abstract int recvbuffer(byte[] szBuffer);

	public abstract boolean getLocalAdapter();
}
