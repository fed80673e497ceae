package com.elvotro.protol.android;

// Implemented by the library's caller; BluetoothService calls it from its handler's thread.
public interface BluetoothReceiveListener {

	// payload of a reply frame whose length and checksum are right
	void onReceiveData(byte[] data);

	// 0: connected, -1: bad reply frame, -2: link lost or closed
	void onError(int code, String msg);

	// no reply within the timeout of send or read
	void onTimeOut();
}
