/*
 * Wraps a BTHelper, registering itself as its listener, and turns raw Bluetooth reads into
 * joystick, button, voltage and connection callbacks on an IxriliaListener. Create builds the
 * instance and its helper, and Set wires the two listeners together. OnData parses each read as a
 * three-byte header, checked for a magic byte and a minimum length, followed by a body chosen by
 * the type byte. Button state is kept between packets, so only presses and releases fire key
 * events. Helper error messages are matched by their text and mapped to short categories for the
 * user.
 */
package com.ixrilia.bt;

import android.util.Log;

import java.util.ArrayList;

public class Ixrilia implements BTHelper.BTListener {
	protected class ixrilia_buttons// struct buttons
	{
		public ixrilia_buttons()
		{
			A = B = C = D = 0;
		}
		/**
		 * Scans six bytes from offset; a value of 0 to 3 marks A to D pressed, and any other value
		 * is ignored. For example, bytes {1,3,9,9,9,9} set B and D and leave A and C at 0. The
		 * caller must supply offset+6 readable bytes.
		 */
		public ixrilia_buttons(byte [] buffer, int offset)
		{
		  	for(int i=0;i<6; i++)
		  	{
			    switch(buffer[offset+i])
			    {
			      case 0: A=1; break;
			      case 1: B=1; break;
			      case 2: C=1; break;
			      case 3: D=1; break;
			    }
		  	}
		}
		public int A, B, C, D;		// 0 normal, 1 pressed
	};
	/**
	 * Starts all released, so the first button packet fires OnKeyDown for every key it shows
	 * pressed.
	 */
	protected ixrilia_buttons oldKeyDown = new ixrilia_buttons();

	protected class ixrilia_header // struct header
	{
		/**
		 * Bytes are signed in Java, so header values above 127 appear negative; this is why magic
		 * is compared with -95.
		 */
		public ixrilia_header(byte [] buffer)
		{
			length = buffer[0];
			magic = buffer[1];
			type = buffer[2];
		}
		public int length;
		public int magic;
		public int type;
	}

	protected class ixrilia_axis	// struct axis
	{
		/**
		 * x and y keep the byte's sign, which gives the -128..127 range promised to OnJoy.
		 */
		public ixrilia_axis(byte [] buffer, int offset)
		{
			unknown = buffer[offset + 0];					// unknown
			x = buffer[offset + 1];							// x axis
			y = buffer[offset + 2];							// y axis
		}
		public int unknown;
		public int x;
		public int y;
	}

	protected static final int IXRILIA_STICK = 0x8;
	protected static final int IXRILIA_BATTERY = 0x11;
	protected static final int IXRILIA_BUTTONS = 0x7;
	protected static final int IXRILIA_BUTTON_NONE = -2;
	protected static final int IXRILIA_CLASS = 1412;

	protected BTHelper helper;
	protected IxriliaListener zeemotelistener;
	/**
	 * zeemotelistener must be set before the helper starts delivering callbacks, because every
	 * BTListener method forwards to it.
	 */
	protected void Set(BTHelper helper, IxriliaListener listener)			// protected to user
	{
		this.helper = helper;
		this.helper.SetBTListener(this);
		zeemotelistener = listener;
	}

	protected Ixrilia() {} // others cannot create instance
	public static Ixrilia Create(IxriliaListener listener)
	{
		Ixrilia ixrilia = new Ixrilia();
		BTHelper helper = BTHelper.Create(ixrilia);
		// The helper's own "Device Not Support BlueTooth" message matches no branch in OnError, so
		// the failure is reported here instead.
		if (helper == null) {
			listener.OnError("BlueTooth Init", "Device not support bluetooth!");
			return null;
		}

		ixrilia.Set(helper, listener);
		return ixrilia;
	}
	/**
	 * Keeps only the "name===address" entries whose name starts with the prefix, and returns an
	 * empty array when none match.
	 */
	public String[] GetPairedZeemotes()
	{
		String[] strlst = helper.GetPairedDevices();
		ArrayList<String> rel= new ArrayList<String>();
		for (String s: strlst)
		{
			if (s.startsWith("Ixrilia JS1"))
			{
				rel.add(s);
			}
		}
		return rel.toArray(new String[rel.size()]);
	}

	// the only parameter of device name is coming from GetPairedZeemotes()
	public boolean IsListening() {return helper.isListening(); }
	public boolean IsAlive() {return helper.isAlive(); }
	public void Connect2(String devicestr)
	{
		if (devicestr.startsWith("Ixrilia JS1"))
			helper.Connect2(devicestr, "00001101-0000-1000-8000-00805F9B34FB");
		else
			zeemotelistener.OnError("Connect2 Failed!", "Ixrilia Library Only accept Ixrilia JS1 Joystick");
	}

	public boolean IsBTEnabled() { return helper.isEnabled(); }
	public void EnableBT() { helper.Enable(); }
	public void DisableBT() { helper.Disable(); }
	public void Close() { helper.Close(); }
	////////////////////////////////////////////////////////////////
	// BTListener
	@Override
	public void OnError(String what, Exception e)
	{
		// Matches the exact strings the helper passes. The "no device found" branch uses contains
		// because the name and MAC are appended to that message. Unmatched messages are dropped,
		// and a stack trace is printed only when the user returns true.
		if (what.compareTo("close() of connect  socket failed") == 0)
		{
			if (zeemotelistener.OnError("close", "Close Ixrilia Failed"))
            {
				e.printStackTrace();
            }
		}
		else if (what.compareTo("Connect2() Wrong Device description") == 0)
		{
			if (zeemotelistener.OnError("connect", "Wrong Device description"))
            {
				e.printStackTrace();
            }
        }
		else if (what.contains("Connect2() no device found: name = "))
		{
			zeemotelistener.OnError("pair", "No Paired device found");
		}
		else if (what.compareTo("BT connect Failed!!") == 0)
		{
			if (zeemotelistener.OnError("connect", "Device not ready"))
            {
				e.printStackTrace();
            }
		}
		else if (what.compareTo("BT Commucation Failed!") == 0)
		{
			if (zeemotelistener.OnError("com", "BT Commucation Failed!"))
			{
				e.printStackTrace();
            }
		}
		else if (what.compareTo("disconnected") == 0)
		{
			if (zeemotelistener.OnError("disconnect", "disconnected with exception"))
			{
				e.printStackTrace();
            }
		}
	}

	@Override
	public void OnConnected()
	{
		zeemotelistener.OnDeviceAttached();
	}
	@Override
	public void OnData(byte[] buffer, int len) {
		Log.d("Ixrilia","OnData");
		Log.i("Ixrilia", "0=>" + buffer[0] + ", 1=>" + buffer[1] + ", 2=>" + buffer[2] + ", len=>" + len);
		// The header is read before the len check. This relies on the buffer always being at least
		// three bytes, even when fewer bytes were read.
		ixrilia_header header = new ixrilia_header(buffer);

		/// parse packet; a read too short for the fields below is ignored, as the rest of buffer is stale
        if (len >= 3 && header.magic == -95 && header.length >= 2)
        {
            // Any other packet type is ignored.
            switch (header.type)
            {
                case IXRILIA_STICK: // axis
                    {
                        if (len < 6) break;
                        ixrilia_axis axis = new ixrilia_axis(buffer, 3);
                        zeemotelistener.OnJoy(axis.x, axis.y);

                        break;
                    }
                case IXRILIA_BUTTONS:	// keys
                    {
                    	// The six button bytes sit at offsets 3 to 8, so at least 9 bytes are
                    	// needed.
                    	if (len < 9) break;
                    	ixrilia_buttons buttons = new ixrilia_buttons(buffer, 3);

						if (oldKeyDown.A == 0 && buttons.A != 0)
							zeemotelistener.OnKeyDown('A');
						if (oldKeyDown.B == 0 && buttons.B != 0)
							zeemotelistener.OnKeyDown('B');
						if (oldKeyDown.C == 0 && buttons.C != 0)
							zeemotelistener.OnKeyDown('C');
						if (oldKeyDown.D == 0 && buttons.D != 0)
							zeemotelistener.OnKeyDown('D');

						if (oldKeyDown.A != 0 && buttons.A == 0)
							zeemotelistener.OnKeyUp('A');
						if (oldKeyDown.B != 0 && buttons.B == 0)
							zeemotelistener.OnKeyUp('B');
						if (oldKeyDown.C != 0 && buttons.C == 0)
							zeemotelistener.OnKeyUp('C');
						if (oldKeyDown.D != 0 && buttons.D == 0)
							zeemotelistener.OnKeyUp('D');

						// Replacing the old state makes the next packet compare against this one.
						oldKeyDown = buttons;

                        break;
                    }
                case IXRILIA_BATTERY:	// voltage
                    {
                    	if (len < 5) break;
                    	// big-endian 16-bit value from bytes 3 and 4
                    	short voltage = (short) (0xff&buffer[4] | 0xff00&(buffer[3]<<8));
                    	zeemotelistener.OnVoltage(voltage);
                        break;
                    }
            }
        }

	}

	@Override
	public void OnClose() {
		// Fires only after a connection had delivered at least one read.
		zeemotelistener.OnDeviceDetatched();
	}



	////////////////////////////////////////////////////////////////
	// IxriliaListener
	public interface IxriliaListener {		// callback to user
        void OnVoltage(short voltage);

        /**
         * Fired once per transition, not repeated while a key is held.
         */
        void OnKeyDown(char key);
        void OnKeyUp(char key);

        // x, y would be a value between -128 to 127.
        void OnJoy(int x, int y);

        // something went wrong
        // returning true makes the caller print the exception's stack trace
        boolean OnError(String what, String why);

        // Connection
        void OnDeviceDetatched();
        void OnDeviceAttached();
    };
}
