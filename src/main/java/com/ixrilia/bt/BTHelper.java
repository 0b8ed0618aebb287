package com.ixrilia.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.Set;

public class BTHelper {
	protected BluetoothAdapter mBluetoothAdapter;
	protected BluetoothSocket socket;		// client
	public interface BTListener {
		void OnError(String what, Exception e);
		void OnConnected();
		void OnData(byte[] buffer, int len);
		void OnClose();
	};
	protected BTListener listener;
	protected volatile boolean bListening = false;
	protected volatile boolean bAlive = false;
	protected Thread thread;
	protected BTHelper() {}
	protected Method createRfcommSocket;

	public void SetBTListener(BTListener listener)
	{
		synchronized(this) {
			this.listener = listener;
		}
	}

	public static BTHelper Create(BTListener listener)
	{
		BTHelper helper = new BTHelper();

		helper.mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		if (helper.mBluetoothAdapter == null) {
			listener.OnError("Device Not Support BlueTooth", new Exception("BuleTooth Not Support"));
			return null;
		}
		helper.listener = listener;
		return helper;
	}
	// properties
	public boolean isListening() {
		synchronized(this) {
			return bListening;
		}
	}
	public boolean isAlive() {
		synchronized(this) {
			return bAlive;
		}
	}
	public boolean isEnabled() {
		return mBluetoothAdapter.isEnabled();
	}
	public void Enable() {
		mBluetoothAdapter.enable();
	}
	public void Disable() {
		mBluetoothAdapter.disable();
	}

	public void Close() {
		synchronized(this)
		{
			bAlive = false;		// first, so that the worker sees it when the read fails
			try
            {
				socket.close();
            }
            catch (Exception e)
            {
            	listener.OnError("close() of connect  socket failed", e);
            }

		}
	}

	public String[] GetPairedDevices()
	{
		Set<BluetoothDevice>  pairedDevices = mBluetoothAdapter.getBondedDevices();
		// create array of strings from BluetoothDevices list
		int str_count = pairedDevices.size();
		String [] strlst = new  String[str_count];
		int i = 0;
		for (BluetoothDevice device : pairedDevices)
		{
			// Entries have the form name===address. Connect2 splits on "===" and needs exactly two
			// parts, so a device whose name contains "===" cannot be selected.
			strlst[i] = device.getName() + "===" + device.getAddress();
			i++;
		}
		return strlst;
	}

	public void Connect2(String devicestr, String uuid)
	{
		synchronized (this) {
			// bAlive is set here, before the worker starts, so a second call returns at once; it
			// also keeps the reconnect loop in Connect running until Close clears it. The error
			// returns below clear it again.
			if (bListening || bAlive)
				return ; // Already connecting or connected
			bAlive = true;
		}

		String[] slist = devicestr.split("===");

		if (slist.length != 2) {
			bAlive = false;
			listener.OnError("Connect2() Wrong Device description", new Exception("Wrong Device description"));
			return ;
		}

		Set<BluetoothDevice>  pairedDevices = mBluetoothAdapter.getBondedDevices();

		for (BluetoothDevice device : pairedDevices)
		{
			if ((device.getName().compareTo(slist[0]) == 0) &&
					(device.getAddress().compareTo(slist[1]) == 0)) {
				try
	            {
					createRfcommSocket = device.getClass().getMethod("createRfcommSocket", int.class);
	            } catch (Exception e) {e.printStackTrace();}
	            Connect(device, uuid);
	            return ;
			}
		}
		synchronized(this)
		{
			bAlive = false;
			listener.OnError("Connect2() no device found: name = " + slist[0] + ", mac = " + slist[1],
					new Exception("Wrong Device description"));
		}
	}

	protected void Connect(final BluetoothDevice device, String uuid)
	{
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Each pass waits one second, connects and reads until the connection fails, then
				// starts again only while bAlive is true.
				while (true) {
					Log.d("BTHelper", "Waitting for device connect");
					int retrycount;
					// 1. Wait before (re)connecting
					try
					{
						Thread.sleep(1000);		// wait 1000ms
						retrycount = 0;
					}
		            catch (Exception e)
		            {
		            	synchronized(BTHelper.this)
		            	{
		            		listener.OnError("Thread.sleep Failed!!", e);
	            		}
		            	continue;
		            }

					// 2. Connect over channel 1 and read; while bAlive is set, a read failure retries the connection up to 3 times
					try {
						// A read failure reconnects on the same channel while bAlive is set; after the third one
						// the pass ends. An exception from invoke or connect() skips the retries
						// and is reported through OnError.
						while (retrycount < 3 && bAlive)
						{
							// the last connection's socket is closed before it is replaced
							try { if (socket != null) socket.close(); } catch (Exception e) {e.printStackTrace();}
							socket = (BluetoothSocket) createRfcommSocket.
									invoke(device, 1);
							socket.connect();
							InputStream is = socket.getInputStream();
							byte[] buff = new byte[1024];
							int len;
							try {
								while (true) {
									len = is.read(buff);
									// OnConnected fires on the first completed read, not on
									// connect(); clearing bListening below lets the next
									// connection fire it again.
									if (!bListening) {
										bListening = true;
										listener.OnConnected();
									}
									if (len > 0) {
										synchronized(BTHelper.this)
										{
											listener.OnData(buff, len);
										}
									}
								}
							}
							catch (Exception e) {
								retrycount++;
							}
						}
					}
					catch (Exception e) {
						listener.OnError("BT Commucation Failed!", e);
						e.printStackTrace();
					}

					// connection lost: notify, and reconnect while still alive
					synchronized(BTHelper.this)
					{
						// OnClose is sent only for a connection that OnConnected was reported for.
						if (bListening) {
							bListening = false;
							listener.OnClose();
						}
						if (bAlive)
							continue;
					}
					return;
				}
			}
		});

		thread.start();
	}
}
