/*
 * Keeps RFCOMM links to card readers on SERIAL_PORT_UUID, both those connectTo dials and those
 * accepted by the listener that startSession opens, and serves each link on its own thread. A new
 * link goes into the address-keyed links map; serve then posts the device, a connected state and
 * message 2001 to the handler, and forwards each chunk it reads as hex in MESSAGE_READ until the
 * stream ends or fails. The links map is the shared state: removing a socket before closing it
 * marks the close as deliberate, so lost posts a disconnected state only for a link still listed.
 */
package com.elvotro.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvotro.android.ftf.Util;
import com.elvotro.android.lib.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The serial port links to card readers: opens them (outgoing and incoming), reads them and
 * writes them, and reports to BluetoothService's handler with its message numbers.
 */
public class BluetoothConnModel {

	private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	Logger logger = Logger.getInstance(BluetoothConnModel.class);
	private final Handler handler;
	// open links by device address
	private final Map<String, BluetoothSocket> links = Collections.synchronizedMap(new HashMap<String, BluetoothSocket>());
	/**
	 * Read when a connectTo thread runs, so it applies only to links opened after it is set; false
	 * gives an authenticated, encrypted socket.
	 */
	private boolean insecure = false;
	/**
	 * Closing it in terminated makes accept throw, which ends the listening thread.
	 */
	private BluetoothServerSocket serverSocket;

	public BluetoothConnModel(Context context, Handler handler) {
		this.handler = handler;
	}

	public void setConectStyle(boolean insecure) {
		this.insecure = insecure;
	}

	public void connectTo(final BluetoothDevice device) {
		new Thread() {
			public void run() {
				BluetoothSocket socket;
				try {
					socket = insecure ? device.createInsecureRfcommSocketToServiceRecord(SERIAL_PORT_UUID)
							: device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
					socket.connect();
				} catch (IOException e) {
					logger.debug("connect failed: " + e.getMessage());
					// A failed connect never reaches serve, so nothing is listed and only a false
					// state is posted.
					postState(false);
					return;
				}
				serve(device, socket);
			}
		}.start();
	}

	// announces an open link, then reads it until it ends
	private void serve(BluetoothDevice device, BluetoothSocket socket) {
		// A second link from the same address replaces the first in the map, which leaves the
		// first unlisted.
		links.put(device.getAddress(), socket);
		handler.obtainMessage(BluetoothService.MESSAGE_DEVICE_NAME, device).sendToTarget();
		postState(true);
		handler.sendEmptyMessage(2001);
		byte[] buffer = new byte[1024];
		try {
			InputStream in = socket.getInputStream();
			int bytes;
			// read gives -1 at end of stream. A frame can span several chunks, and each chunk
			// becomes its own MESSAGE_READ with arg1 as its byte count.
			while ((bytes = in.read(buffer)) > 0) {
				handler.obtainMessage(BluetoothService.MESSAGE_READ, bytes, -1,
						Util.BinToHex(buffer, 0, bytes)).sendToTarget();
			}
		} catch (IOException e) {
			logger.debug("read failed: " + e.getMessage());
		}
		lost(socket);
	}

	// a link that ends while still open was not closed on purpose
	private void lost(BluetoothSocket socket) {
		// Remove on the values view succeeds only while the socket is listed, so a link that
		// disconnectSocketFromAddress or terminated already took out is not closed twice or
		// reported.
		if (links.values().remove(socket)) {
			close(socket);
			postState(false);
		}
	}

	private void postState(boolean connected) {
		Message msg = handler.obtainMessage(BluetoothService.COMMAND_STATE);
		Bundle data = new Bundle();
		data.putBoolean(BluetoothService.REQUEST_COMMAND_STATE, connected);
		msg.setData(data);
		msg.sendToTarget();
	}

	public void writeToAllSockets(byte[] data) {
		// Iterates a copy so that lost can remove a failing socket mid-loop.
		for (BluetoothSocket socket : new ArrayList<BluetoothSocket>(links.values())) {
			try {
				socket.getOutputStream().write(data);
				socket.getOutputStream().flush();
			} catch (IOException e) {
				logger.debug("write failed: " + e.getMessage());
				lost(socket);
			}
		}
	}

	public void disconnectSocketFromAddress(String address) {
		BluetoothSocket socket = links.remove(address);
		if (socket != null) {
			close(socket);
		}
		handler.sendEmptyMessage(BluetoothService.MESSAGE_DISCONNECTED);
	}

	// listens for readers that connect in
	public void startSession() {
		try {
			serverSocket = BluetoothAdapter.getDefaultAdapter()
					.listenUsingRfcommWithServiceRecord("BluetoothService", SERIAL_PORT_UUID);
		} catch (IOException e) {
			logger.debug("listen failed: " + e.getMessage());
			return;
		}
		new Thread() {
			public void run() {
				try {
					while (true) {
						// Each accepted link gets its own thread, so accept can take the next
						// reader at once.
						final BluetoothSocket socket = serverSocket.accept();
						new Thread() {
							public void run() {
								serve(socket.getRemoteDevice(), socket);
							}
						}.start();
					}
				} catch (IOException e) {
					logger.debug("listening ended: " + e.getMessage());
				}
			}
		}.start();
	}

	public void terminated() {
		if (serverSocket != null) {
			try {
				serverSocket.close();
			} catch (IOException e) {
				logger.debug("close failed: " + e.getMessage());
			}
		}
		for (BluetoothSocket socket : new ArrayList<BluetoothSocket>(links.values())) {
			links.values().remove(socket);
			close(socket);
		}
	}

	private void close(BluetoothSocket socket) {
		try {
			socket.close();
		} catch (IOException e) {
			logger.debug("close failed: " + e.getMessage());
		}
	}
}
