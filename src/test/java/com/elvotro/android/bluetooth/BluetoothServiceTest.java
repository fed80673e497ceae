/*
 * Tests BluetoothService on Robolectric's Bluetooth shadows; each test builds a fresh singleton
 * whose handler runs on its own looper thread. The listener turns every callback into a short
 * string in the heard queue, so tests can check both what a call returns and the order of
 * callbacks. Reader bytes are either fed straight into the socket's input stream or answered by
 * CardReaderStub, which echoes each payload in a 0x6d reply frame; frames the service writes are
 * checked as 0x4d frames. onThread, inBackground and next bound every wait, so a lost callback
 * fails a test instead of hanging it.
 */
package com.elvotro.android.bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvotro.android.ftf.Util;
import com.elvotro.protol.android.BluetoothReceiveListener;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.lang.reflect.Field;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {

	static final String READER = "00:11:22:33:AA:BB";
	static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// what the listener hears, in order
	final BlockingQueue<String> heard = new LinkedBlockingQueue<String>();
	BluetoothService service;
	BluetoothSocket socket;

	@Before
	public void setUp() throws Exception {
		// a new service for each test, its handler on a looper of its own as in an app
		Field instance = BluetoothService.class.getDeclaredField("m_Instance");
		instance.setAccessible(true);
		instance.set(null, null);
		HandlerThread looper = new HandlerThread("handler");
		looper.start();
		service = onThread(looper, () -> BluetoothService.GetInstance(RuntimeEnvironment.getApplication(),
				new BluetoothReceiveListener() {
					public void onReceiveData(byte[] data) {
						heard.add("data " + Util.BinToHex(data, 0, data.length));
					}

					public void onError(int code, String msg) {
						heard.add("error " + code);
					}

					public void onTimeOut() {
						heard.add("timeout");
					}
				}));
		// Robolectric hands out this one socket for every secure connection
		socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)
				.createRfcommSocketToServiceRecord(SERIAL_PORT);
	}

	static <T> T onThread(HandlerThread thread, Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		new Handler(thread.getLooper()).post(task);
		return task.get(5, TimeUnit.SECONDS);
	}

	static <T> FutureTask<T> inBackground(Callable<T> call) {
		FutureTask<T> task = new FutureTask<T>(call);
		new Thread(task).start();
		return task;
	}

	// the reader sends bytes on its own
	void feed(byte[] bytes) throws IOException {
		// Whatever is written to the shadow's feeder is what the socket's input stream returns to
		// the service.
		OutputStream feeder = shadowOf(socket).getInputStreamFeeder();
		feeder.write(bytes);
		feeder.flush();
	}

	String next() throws InterruptedException {
		// Gives null after five seconds of silence, so a missing callback fails as a mismatch
		// against null.
		return heard.poll(5, TimeUnit.SECONDS);
	}

	@Test
	public void connectsToReaderByAddress() throws Exception {
		assertTrue(service.init(READER));
		assertTrue(service.isConnected());
		assertEquals("error 0", next());
	}

	@Test
	public void refusedConnectionFails() throws Exception {
		// Robolectric's connect() fails only on a closed socket
		socket.close();
		assertFalse(service.init(READER));
		assertFalse(service.isConnected());
		assertEquals("error -2", next());
	}

	@Test
	public void sendReturnsReply() throws Exception {
		new CardReaderStub(socket);
		service.init(READER);
		assertArrayEquals(new byte[] {1, 2, (byte) 0xF3}, service.send(new byte[] {1, 2, (byte) 0xF3}, 3000));
		assertEquals("[error 0, data 0102F3]", heard.toString());
	}

	@Test
	public void sendErrorPaths() throws Exception {
		// Without a link, send gives null at once and with no callback, since the next callback
		// heard is the connect's 0.
		assertNull(service.send(new byte[] {1}, 300));
		service.init(READER);
		assertEquals("error 0", next());
		// nobody answers
		assertNull(service.send(new byte[] {1}, 300));
		assertEquals("timeout", next());
		// wrong checksum
		byte[] frame = CardReaderStub.reply(new byte[] {5, 6});
		// The frame is 6D 00 02 05 06 with XOR 6C; flipping its lowest bit to 6D makes the check
		// fail, and the listener hears -1.
		frame[frame.length - 1] ^= 1;
		feed(frame);
		assertEquals("error -1", next());
		// a reply that is handled before the write returns
		shadowOf(socket).setOutputStream(new PipedOutputStream() {
			public void write(byte[] b, int off, int len) throws IOException {
				feed(CardReaderStub.reply(new byte[] {1}));
				try {
					assertEquals("data 01", next());
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		});
		assertArrayEquals(new byte[] {1}, service.send(new byte[] {1}, 3000));
		assertTrue(heard.isEmpty());
		// a frame in two chunks
		frame = CardReaderStub.reply(new byte[] {7, 8, 9});
		feed(new byte[] {frame[0], frame[1]});
		// The pause lets the first two bytes arrive as a chunk of their own, so the service must
		// join that chunk with the next five to make the 7-byte frame.
		Thread.sleep(300);
		feed(new byte[] {frame[2], frame[3], frame[4], frame[5], frame[6]});
		assertEquals("data 070809", next());
		// bytes without the head are dropped, not taken as the start of the next frame
		feed(new byte[] {1, 2, 3, 4, 5});
		Thread.sleep(300);
		feed(CardReaderStub.reply(new byte[] {6}));
		assertEquals("data 06", next());
	}

	@Test
	public void writeFramesPayload() throws Exception {
		CardReaderStub reader = new CardReaderStub(socket);
		service.init(READER);
		service.write(new byte[] {9, 8});
		// Payload 09 08 is framed as 4D, length 00 02, the payload, then 4D^00^02^09^08, which is
		// 4E.
		assertArrayEquals(new byte[] {0x4d, 0, 2, 9, 8, 0x4d ^ 2 ^ 9 ^ 8}, reader.received.poll(5, TimeUnit.SECONDS));
		assertEquals("error 0", next());
		assertEquals("data 0908", next());
	}

	@Test
	public void readReturnsUnaskedFrame() throws Exception {
		service.init(READER);
		// read blocks until a frame arrives or its 3000 ms timeout passes, so it runs on another
		// thread while the frame is fed.
		FutureTask<byte[]> read = inBackground(() -> service.read(3000));
		Thread.sleep(300);
		feed(CardReaderStub.reply(new byte[] {4, 2}));
		assertArrayEquals(new byte[] {4, 2}, read.get());
		assertNull(service.read(200));
	}

	@Test
	public void readIntoBufferCopiesFrame() throws Exception {
		service.init(READER);
		feed(CardReaderStub.reply(new byte[] {4, 2}));
		byte[] buffer = new byte[8];
		// the frame less its head and checksum
		assertEquals(4, service.read(buffer));
		assertArrayEquals(new byte[] {0, 2, 4, 2, 0, 0, 0, 0}, buffer);
	}

	@Test
	public void readIntoBufferErrorPaths() throws Exception {
		byte[] buffer = new byte[8];
		assertEquals("Bluetooth is close", assertThrows(IOException.class, () -> service.read(buffer)).getMessage());
		service.init(READER);
		service.setTimeOutTime(400);
		long start = System.currentTimeMillis();
		// With the timeout set to 400 ms, the timing check below shows the read gave up no sooner
		// than that and well before 3000.
		assertEquals("read time out", assertThrows(IOException.class, () -> service.read(buffer)).getMessage());
		long waited = System.currentTimeMillis() - start;
		assertTrue(waited >= 400 && waited < 3000);
		service.setTimeOutTime(60000);
		// With a 60-second timeout only stopRead can end this read, and its IOException arrives as
		// the ExecutionException's cause.
		FutureTask<Integer> read = inBackground(() -> service.read(buffer));
		Thread.sleep(300);
		service.stopRead();
		assertEquals("user stop", assertThrows(ExecutionException.class,
				() -> read.get(5, TimeUnit.SECONDS)).getCause().getMessage());
	}

	@Test
	public void disconnectClosesLink() throws Exception {
		service.init(READER);
		service.closeResource();
		assertFalse(service.isConnected());
		assertFalse(socket.isConnected());
		assertEquals("error 0", next());
		assertEquals("error -2", next());
	}

	@Test
	public void droppedLinkIsReported() throws Exception {
		service.init(READER);
		assertEquals("error 0", next());
		// Closing the feeder ends the input stream, which the service takes as a lost link.
		shadowOf(socket).getInputStreamFeeder().close();
		assertEquals("error -2", next());
		assertFalse(service.isConnected());
	}

	// keeps the server socket that the model listens on
	@Implements(BluetoothAdapter.class)
	public static class ListeningAdapter extends ShadowBluetoothAdapter {
		static BluetoothServerSocket server;

		@Implementation
		protected BluetoothServerSocket listenUsingRfcommWithServiceRecord(String name, UUID uuid) throws IOException {
			// Keeps the server socket that Robolectric's adapter opens, so the test can make a
			// device connect in.
			return server = super.listenUsingRfcommWithServiceRecord(name, uuid);
		}
	}

	@Test
	@Config(shadows = ListeningAdapter.class)
	public void readerConnectingInGetsWorkingLink() throws Exception {
		// ListeningAdapter.server is already set because setUp's building of the service listened,
		// so this connect reaches the model's accept loop.
		BluetoothSocket link = shadowOf(ListeningAdapter.server)
				.deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER));
		new CardReaderStub(link);
		assertEquals("error 0", next());
		assertTrue(service.isConnected());
		assertArrayEquals(new byte[] {3}, service.send(new byte[] {3}, 3000));
		service.closeResource();
		assertFalse(link.isConnected());
		assertEquals("data 03", next());
		assertEquals("error -2", next());
		// Listening goes on after closeResource, so a second reader can connect in and is heard as
		// 0 again.
		link = shadowOf(ListeningAdapter.server).deviceConnected(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER));
		assertEquals("error 0", next());
		service.disConnected();
		assertFalse(link.isConnected());
	}
}
