/*
 * Tests Ixrilia under Robolectric by pairing fake Bluetooth devices on the shadow adapter,
 * recording every listener callback as a line of text, and playing the joystick side from a thread
 * that feeds bytes into the worker's socket. A test creates Ixrilia with the recorder and calls
 * connect(), which polls until helper.socket is set and wraps it in a Joystick. It then sends
 * packets and polls the recorded events with waitFor. tearDown closes Ixrilia, hangs up the
 * joystick and joins the worker thread, so no thread outlives its test.
 */
package com.ixrilia.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
public class IxriliaTest {
	/**
	 * Name and address joined by "===", the form GetPairedZeemotes returns and Connect2 accepts.
	 */
	static final String JOYSTICK = "Ixrilia JS1 Blue===00:11:22:33:44:55";

	/** Records each callback as a line of text. */
	static class Recorder implements Ixrilia.IxriliaListener {
		/**
		 * Callbacks arrive on the worker thread while the test thread reads, so add and events()
		 * are synchronized and events() hands back a copy that waitFor can scan without racing new
		 * additions.
		 */
		final List<String> events = new ArrayList<String>();
		synchronized void add(String event) { events.add(event); }
		synchronized List<String> events() { return new ArrayList<String>(events); }
		public void OnVoltage(short voltage) { add("voltage " + voltage); }
		public void OnKeyDown(char key) { add("down " + key); }
		public void OnKeyUp(char key) { add("up " + key); }
		public void OnJoy(int x, int y) { add("joy " + x + " " + y); }
		/**
		 * Only the what argument is recorded, so expected errors read like "error com"; returning
		 * false is the answer every error gets here.
		 */
		public boolean OnError(String what, String why) { add("error " + what); return false; }
		public void OnDeviceDetatched() { add("detached"); }
		public void OnDeviceAttached() { add("attached"); }
	}

	/**
	 * Plays the joystick: writes packets into the socket's feeder, each once the last one is read,
	 * until it hangs up.
	 */
	static class Joystick extends Thread {
		final BlockingQueue<byte[]> packets = new LinkedBlockingQueue<byte[]>();
		final OutputStream feeder;
		final InputStream read;
		Joystick(BluetoothSocket socket) throws IOException {
			// Bytes written to the feeder show up on the socket's input stream, which the worker
			// reads.
			feeder = shadowOf(socket).getInputStreamFeeder();
			read = socket.getInputStream();
			start();
		}
		@Override
		public void run() {
			try {
				// take blocks until a packet is queued, and the empty packet queued by hangUp ends
				// the loop.
				for (byte[] packet; (packet = packets.take()).length > 0; ) {
					feeder.write(packet);
					feeder.flush();
					// Waiting until the worker has drained the stream keeps each packet in a read
					// of its own; packetsBecomeCallbacks relies on this to split one packet over
					// two reads.
					while (read.available() > 0)
						Thread.sleep(10);
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		void send(int... bytes) {
			byte[] packet = new byte[bytes.length];
			for (int i = 0; i < bytes.length; i++)
				packet[i] = (byte) bytes[i];
			packets.add(packet);
		}
		/** Ends this thread, so that the socket's next read fails. */
		void hangUp() throws InterruptedException {
			packets.add(new byte[0]);
			join();
		}
	}

	BluetoothAdapter adapter;
	Recorder recorder = new Recorder();
	Ixrilia ixrilia;
	Joystick joystick;

	@Before
	public void setUp() {
		// Only the blue joystick is paired by default; a test that needs more devices calls pair
		// again, which replaces the whole bonded set.
		adapter = BluetoothAdapter.getDefaultAdapter();
		adapter.enable();
		pair("Ixrilia JS1 Blue", "00:11:22:33:44:55");
	}

	@After
	public void tearDown() throws Exception {
		if (ixrilia != null) {
			// Close first, then end the feeder thread, then give the worker up to five seconds to
			// finish.
			ixrilia.Close();
			if (joystick != null)
				joystick.hangUp();
			if (ixrilia.helper.thread != null)
				ixrilia.helper.thread.join(5000);
		}
	}

	void pair(String... namesAndAddresses) {
		HashSet<BluetoothDevice> devices = new HashSet<BluetoothDevice>();
		for (int i = 0; i < namesAndAddresses.length; i += 2) {
			// Arguments come as name, address pairs; an odd count would read past the end of the
			// array.
			BluetoothDevice device = ShadowBluetoothDevice.newInstance(namesAndAddresses[i + 1]);
			shadowOf(device).setName(namesAndAddresses[i]);
			devices.add(device);
		}
		shadowOf(adapter).setBondedDevices(devices);
	}

	void waitFor(String event) throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, and the failure message lists what
		// did arrive.
		for (int i = 0; i < 100 && !recorder.events().contains(event); i++)
			Thread.sleep(50);
		assertTrue("no " + event + " in " + recorder.events(), recorder.events().contains(event));
	}

	/** Connects to JOYSTICK and waits until the worker has opened its socket. */
	BluetoothSocket connect() throws Exception {
		if (ixrilia == null)
			ixrilia = Ixrilia.Create(recorder);
		ixrilia.Connect2(JOYSTICK);
		// The socket is set by the worker, not by Connect2 itself, so this polls up to five
		// seconds for it.
		for (int i = 0; i < 100 && ixrilia.helper.socket == null; i++)
			Thread.sleep(50);
		assertTrue("no socket opened", ixrilia.helper.socket != null);
		joystick = new Joystick(ixrilia.helper.socket);
		return ixrilia.helper.socket;
	}

	@Test
	public void createNeedsBluetooth() {
		assertTrue(Ixrilia.Create(recorder) != null);
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		// With Bluetooth unsupported, Create returns null and reports exactly one error.
		assertNull(Ixrilia.Create(recorder));
		assertEquals(Arrays.asList("error BlueTooth Init"), recorder.events());
	}

	@Test
	public void listsPairedJoysticksOnly() {
		pair("Ixrilia JS1 Blue", "00:11:22:33:44:55", "Headset", "66:77:88:99:AA:BB",
				"Ixrilia JS1 Red", "00:11:22:33:44:66");
		String[] joysticks = Ixrilia.Create(recorder).GetPairedZeemotes();
		Arrays.sort(joysticks);
		assertArrayEquals(new String[] {JOYSTICK, "Ixrilia JS1 Red===00:11:22:33:44:66"}, joysticks);
	}

	@Test
	public void turnsBluetoothOnAndOff() {
		ixrilia = Ixrilia.Create(recorder);
		assertTrue(ixrilia.IsBTEnabled());
		ixrilia.DisableBT();
		assertFalse(ixrilia.IsBTEnabled());
		ixrilia.EnableBT();
		assertTrue(ixrilia.IsBTEnabled());
	}

	@Test
	public void connectAttachesOnFirstData() throws Exception {
		connect();
		// The last two bytes arrive as stick position 1, 2, and the first data received is what
		// triggers the attached callback ahead of it.
		joystick.send(5, 0xA1, 0x08, 0, 1, 2);
		waitFor("joy 1 2");
		assertEquals("attached", recorder.events().get(0));
		assertTrue(ixrilia.IsAlive());
		assertTrue(ixrilia.IsListening());
	}

	@Test
	public void connectReportsBadEntriesThenConnects() throws Exception {
		pair("Ixrilia JS1 Blue", "00:11:22:33:44:55", "Headset", "66:77:88:99:AA:BB");
		ixrilia = Ixrilia.Create(recorder);
		ixrilia.Connect2("Headset===66:77:88:99:AA:BB");
		ixrilia.Connect2("Ixrilia JS1 Blue");
		ixrilia.Connect2("Ixrilia JS1 Red===00:11:22:33:44:66");		// not paired
		// Each bad entry reports its own error synchronously, in call order, and none of them
		// blocks the later good connect.
		assertEquals(Arrays.asList("error Connect2 Failed!", "error connect", "error pair"), recorder.events());
		connect();
		joystick.send(5, 0xA1, 0x08, 0, 1, 2);
		waitFor("attached");
	}

	@Test
	public void connectWithRadioOffReportsCom() throws Exception {
		ixrilia = Ixrilia.Create(recorder);
		ixrilia.DisableBT();
		ixrilia.Connect2(JOYSTICK);
		waitFor("error com");
		assertFalse(ixrilia.IsListening());
	}

	@Test
	public void packetsBecomeCallbacks() throws Exception {
		connect();
		// Read as signed bytes, 0x80 and 0x7F give -128 and 127.
		joystick.send(6, 0xA1, 0x08, 0, 0x80, 0x7F);		// stick at -128, 127
		joystick.send(9, 0xA1, 0x07, 0, 0xFE, 2, 0xFE, 0xFE, 0xFE);		// A and C pressed
		// Only changes are reported: C stays held and prints nothing, while B going down is
		// reported before A going up.
		joystick.send(9, 0xA1, 0x07, 2, 1, 0xFE, 0xFE, 0xFE, 0xFE);		// C held, A up, B down
		joystick.send(6, 0xA0, 0x08, 0, 9, 9);		// not 0xA1: ignored
		joystick.send(9, 0xA1, 0x07);		// a packet split over two reads: both parts ignored
		joystick.send(2, 1, 0xFE, 0xFE, 0xFE, 0xFE);
		// The two bytes read high first give 0x01 * 256 + 0xF4 = 256 + 244 = 500.
		joystick.send(5, 0xA1, 0x11, 0x01, 0xF4);
		waitFor("voltage 500");
		assertEquals(Arrays.asList("attached", "joy -128 127", "down A", "down C", "down B", "up A",
				"voltage 500"), recorder.events());
	}

	@Test
	public void dropDetaches() throws Exception {
		BluetoothSocket socket = connect();
		joystick.send(5, 0xA1, 0x08, 0, 1, 2);
		waitFor("attached");
		// With the radio off the worker's reconnect attempt fails, so it reports detached and
		// stops listening while Ixrilia itself stays alive.
		ixrilia.DisableBT();		// the reconnect fails too
		joystick.hangUp();
		waitFor("detached");
		assertFalse(ixrilia.IsListening());
		assertTrue(ixrilia.IsAlive());
		assertFalse("dropped socket left open", socket.isConnected());
	}

	@Test
	public void closeEndsConnection() throws Exception {
		BluetoothSocket socket = connect();
		joystick.send(5, 0xA1, 0x08, 0, 1, 2);
		waitFor("attached");
		ixrilia.Close();
		joystick.hangUp();
		waitFor("detached");
		ixrilia.helper.thread.join(5000);
		assertFalse(ixrilia.helper.thread.isAlive());
		// After Close the worker keeps the same socket object rather than opening another, and
		// both IsAlive and IsListening report false.
		assertSame(socket, ixrilia.helper.socket);
		assertFalse(ixrilia.IsAlive());
		assertFalse(ixrilia.IsListening());
	}
}
