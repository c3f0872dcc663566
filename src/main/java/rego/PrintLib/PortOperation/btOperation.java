package rego.PrintLib.PortOperation;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

import rego.PrintLib.regoPrinter;

/**
 * ST_STATUS tracks port state: 0 means no or disabled adapter, 1 means adapter ready or port
 * closed, 2 means connected.
 */
public class btOperation extends portOp {

	// bluetooth 
	private BluetoothAdapter mBluetoothAdapter=null;
	// bluetooth socket
	private BluetoothSocket mmSocket;
	private BluetoothDevice mmDevice;
	// bt mac address prefix of the printers
	private static final String pMACAddr="00:02:5B:";
	// bt uuid
	private static final UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	
	/// 此变量标识设备蓝牙连接的MAC地址
	/// This variant to determine the device Bluetooth connection's MAC address
	public String devMac=null;
	/// 是否为页模式打印，如果是true则为页模式打印否则为实时模式打印
	/// Whether it is a page mode print. If it is true, it is a page mode print, 
	/// and it is a real time mode print
	public boolean pageMode=false;
	/// 打印命令下发的速度值，默认是100ms
	/// Print out the speed of order, the default value is 100 ms
	private int printDelta=100;
	/// 页长度，主要是页模式打印时使用
	/// The length of the page, used while the page is printed
	private int comLength;
	/// 一页数据的列表
	/// A list of data of a page, sent by sendPage()
	private ArrayList<byte[]> comList;
		
	// 是否手动设置了打印速度
	// Set the printing speed
	// @true:	设置过 Set
	// @false:	没有设置过 Not Set
	private boolean	bSetSpeed	= false;
	
	/**
	 * A nonzero value sets the chunk delay for the next sendbuffer call only; 0 cancels a pending
	 * manual value.
	 */
	public void SetPrintDelta(int iValue)
	{
		if(iValue != 0)
		{
			this.printDelta	= iValue;
			bSetSpeed	= true;
		}
		else
		{
			bSetSpeed	= false;
		}
	}		
	
	@Override
	public int openport(String strPort) {
		regoPrinter.printDebug("btOperation:openport...");
		
		int iRet = 0;
		
		try
		{
			// 1.get device
			mmDevice = mBluetoothAdapter.getRemoteDevice(strPort);
			//2. create socket
			// Get a BluetoothSocket for a connection with the given BluetoothDevice
			mmSocket = mmDevice.createRfcommSocketToServiceRecord(MY_UUID); 
		} 
		catch (IllegalArgumentException e) 
		{
			regoPrinter.printDebug("btOperation:openport --> IllegalArgumentException "+ e.getMessage());
			iRet = 6;
		} 
		catch (IOException e) 
		{
			regoPrinter.printDebug("btOperation:openport --> IOException "+ e.getMessage());
			iRet = 3;
		}
		finally
		{
			// Cancel discovery because it will slow down a connection
			mBluetoothAdapter.cancelDiscovery();
			
			// 3.do connect
			// Make a connection to the BluetoothSocket
			if (iRet == 0)
			{
				try { 
					 		mmSocket.connect();  
	                        mmInStream = mmSocket.getInputStream();  
	                        mmOutStream = mmSocket.getOutputStream();
	                        
	                        regoPrinter.printDebug("btOperation:openport --> verify printer success");
	                        // 修改端口状态
	                        ST_STATUS	= 2;
					} catch (IOException e) { 
							regoPrinter.printDebug("btOperation:openport --> connect IOException  "+e.getMessage());
							iRet = 3;
							try { mmSocket.close(); } catch (IOException e2) { }
					}
			}

		}
		
		return iRet;
	}

	@Override
	public int closeport() {
		regoPrinter.printDebug("btOperation:closeport...");
		int bRet = 1;
		try {
			mmSocket.close();
			// 修改端口状态
			ST_STATUS = 1;
		} catch (IOException e) {
			regoPrinter.printDebug("btOperation:closeport..."+e.getMessage());
			bRet = 0;
		}
		return bRet;
	}

	@Override
	public int sendbuffer(byte[] szBuffer) {
		regoPrinter.printDebug("btOperation:sendbuffer Num{"+ szBuffer.length+"}");
		int iWriteNum = 0;

		// 若没有设置打印速度,
		// 则根据原算法
		// 调整打印速度
		int sleep = 60;
		if (bSetSpeed)
		{
			sleep	= printDelta;
			bSetSpeed = false;
			
			regoPrinter.printDebug("btOperation:sendbuffer send speed is Clint value " + String.valueOf(sleep));
		}
		else
		{
		    if (szBuffer.length > 70000)
		        sleep = 100;
		    regoPrinter.printDebug("btOperation:sendbuffer send speed is System value " + String.valueOf(sleep));
		}
		
		try {

			int pos = 0;
			int blksize = 512;
			int totlen = szBuffer.length;
			// Example: 1200 bytes are written as 512, then 512, then 176, with a pause after each
			// of the first two. Exactly 512 bytes go in one write with no pause.
			while (totlen > blksize)
			{
				mmOutStream.write(szBuffer, pos, blksize);
				pos += blksize;
				totlen -= blksize;
				
				// 延迟一些速度
				// Delay some time
				try {
				    Thread.sleep(sleep);
				} catch (InterruptedException e) {
				    e.printStackTrace();
				}

			}
			mmOutStream.write(szBuffer, pos, totlen);
			pos += totlen;
			totlen -= totlen;
			
			// Returns the full length only when every write succeeded. Any IOException returns 0,
			// even after some chunks went out.
			iWriteNum = pos;
		} catch (IOException e) {
			regoPrinter.printDebug("btOperation:sendbuffer error "+e.getMessage());
		}

		return iWriteNum;
	}

	@Override
	public int recvbuffer(byte[] szBuffer) {
		regoPrinter.printDebug("btOperation:recvbuffer...");
		int iRet =0;
		
        try {
        	// Blocks until data arrives. Returns the count read, -1 at end of stream, or 0 on
        	// error.
        	iRet = mmInStream.read(szBuffer,0,szBuffer.length);
		} catch (IOException e) {
			regoPrinter.printDebug("btOperation:recvbuffer errors "+e.getMessage());
		} 
        
        return iRet;
	}


	@Override
	public boolean getLocalAdapter()
	{
		boolean result =true;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	   
	    if (mBluetoothAdapter == null) {
	    	result=false;
	    }
	    else if (!mBluetoothAdapter.isEnabled()) {
	    	result=false;
	    }
	    
	    // 修改端口状态
	    if(result)
	    	ST_STATUS=1;
	    else
	    	ST_STATUS=0;
	    return result;
	}

	// Names of the bonded bluetooth devices
	public ArrayList<String> GetBoundDevice()
	{
		ArrayList<String> strValue = new ArrayList<String>();
		if(mBluetoothAdapter!=null)
		{
			Set<BluetoothDevice> btdevice = mBluetoothAdapter.getBondedDevices();
			for(BluetoothDevice bt:btdevice)
			{
				strValue.add(bt.getName());
			}
		}
		return strValue;
	}
	
	/**
	 * MAC of the only bonded device with the given name.
	 * 
	 * @param btName 蓝牙名字
	 * @return 目标设备MAC
	 */
	public String GetBTDevicesMAC(String btName)
	{
		regoPrinter.printDebug("btOperation:GetBTDevicesMAC...");
		
		String strMac = null;
		int i = 0;
		
		if(mBluetoothAdapter!=null)
		{
			Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();		
			
			if(pairedDevices.size()>0)
			{
				for(BluetoothDevice device:pairedDevices)
				{
					if(device.getName().equals(btName))
					{
						++i;
						strMac=device.getAddress();
					}
				}
				
				// Null unless exactly one bonded device has this name. Duplicate names give null.
				if(i == 1)
				{
					regoPrinter.printDebug("btOperation:GetBTDevicesMAC(Find OK, find the only one bonded device)");
					return strMac;
				}
				else
				{
					return null;
				}
			}
			else
			{
				regoPrinter.printDebug("btOperation:GetBTDevicesMAC(No bonded bluetooth device)");
				return null;
			}
		}
		else
		{
			regoPrinter.printDebug("btOperation:GetBTDevicesMAC(can't find bluetooth adapter)");
			return null;
		}
	}
	
	/*
	 * 蓝牙打印机的MAC地址前缀为 00:02:5B:，以此校验是否为打印设备
	 * The printer's MAC address starts with 00:02:5B:, used to check the device
	 */
	public boolean checkValidMac(String strMac)
	{
		// True when strMac starts with the prefix.
		if(strMac.startsWith(pMACAddr))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	

	// page mode printing: send all the buffers of a page
	public boolean sendPage(){
		boolean bRet = false;
		// With nothing queued, it returns false. Sending stops at the first short write, and the
		// page is cleared only after every buffer was fully sent.
		if(comLength!=0){
			bRet = true;
			for(byte[] sendBuff:comList){
				int j = this.sendbuffer(sendBuff);
				if(j == sendBuff.length){
					bRet = true;
				}else{
					bRet = false;
					break;
				}
			}
			if(bRet){
				comLength = 0;
				comList.clear();
			}
		}
		return bRet;
	}
}
