/*
 * Stand-in for the card reader, a device that is not rebuilt here. It takes the Robolectric
 * socket of one link, reads each frame the library writes (0x4d, two length bytes high byte
 * first, payload, XOR of all bytes before it) and answers each with a reply frame (0x6d, length,
 * the request's payload, XOR).
 */
package com.elvotro.android.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CardReaderStub extends Thread {

	// every frame received, as written by the library
	public final BlockingQueue<byte[]> received = new LinkedBlockingQueue<byte[]>();
	private final DataInputStream in;
	private final OutputStream out;

	public CardReaderStub(BluetoothSocket socket) {
		in = new DataInputStream(shadowOf(socket).getOutputStreamSink());
		out = shadowOf(socket).getInputStreamFeeder();
		setDaemon(true);
		start();
	}

	// a reply frame carrying payload
	public static byte[] reply(byte[] payload) {
		byte[] frame = new byte[payload.length + 4];
		frame[0] = 0x6d;
		frame[1] = (byte) (payload.length >> 8);
		frame[2] = (byte) payload.length;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		for (int i = 0; i < frame.length - 1; i++) {
			frame[frame.length - 1] ^= frame[i];
		}
		return frame;
	}

	public void run() {
		try {
			while (true) {
				byte head = in.readByte();
				byte[] payload = new byte[in.readUnsignedShort()];
				in.readFully(payload);
				byte xor = in.readByte();
				byte[] answer = reply(payload);
				byte[] frame = answer.clone();
				frame[0] = head;
				frame[frame.length - 1] = xor;
				received.add(frame);
				out.write(answer);
				out.flush();
			}
		} catch (IOException e) {
			// the link is gone
		}
	}
}
