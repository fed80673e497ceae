/*
 * Walks through the library as a caller would on Robolectric's Android. It prints the seeded row
 * count and one model's rows from the phone parameter table, then puts CardReaderStub on the
 * socket for the reader's address. It then builds the service on a looper thread, connects, sends
 * two requests and disconnects, printing each reply and every callback the listener hears.
 */
package com.elvotro.android;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Handler;
import android.os.HandlerThread;

import com.elvotro.android.bluetooth.BluetoothService;
import com.elvotro.android.bluetooth.CardReaderStub;
import com.elvotro.android.ftf.Util;
import com.elvotro.android.model.DBHelper;
import com.elvotro.protol.android.BluetoothReceiveListener;

import java.util.UUID;
import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The library as a caller uses it, on Robolectric's Android: mvn -B test -Dtest=Example */
@RunWith(RobolectricTestRunner.class)
public class Example {

	static final String READER = "00:11:22:33:AA:BB";

	@Test
	public void run() throws Exception {
		Application app = RuntimeEnvironment.getApplication();

		// the phone parameter table
		SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
		// getReadableDatabase creates and seeds the table on first open, so the count reflects
		// DBHelper's seed.
		Cursor count = db.rawQuery("select count(*) from TB_PHONE_PARAMETER", null);
		count.moveToFirst();
		System.out.println("TB_PHONE_PARAMETER holds " + count.getInt(0) + " rows");
		Cursor rows = db.rawQuery("select * from TB_PHONE_PARAMETER where modelnumber = ?",
				new String[] {"HUAWEI T8830PRO"});
		while (rows.moveToNext()) {
			StringBuilder row = new StringBuilder();
			for (int i = 0; i < rows.getColumnCount(); i++) {
				row.append(rows.getColumnName(i)).append('=').append(rows.getString(i)).append(' ');
			}
			System.out.println(row);
		}
		count.close();
		rows.close();
		db.close();

		// the reader that answers on Robolectric's socket
		BluetoothSocket socket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(READER)
				.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		// Started before init so it is already reading when the service connects; it echoes each
		// payload, so each printed reply repeats its request.
		new CardReaderStub(socket);

		BluetoothReceiveListener listener = new BluetoothReceiveListener() {
			public void onReceiveData(byte[] data) {
				System.out.println("heard data " + Util.BinToHex(data, 0, data.length));
			}

			public void onError(int code, String msg) {
				System.out.println("heard error " + code + " " + msg);
			}

			public void onTimeOut() {
				System.out.println("heard time out");
			}
		};
		// the service's handler runs on the looper of the thread that creates it, as an app's main looper
		HandlerThread looper = new HandlerThread("main");
		looper.start();
		// GetInstance runs on the looper thread so that the service's handler binds to that
		// looper; get waits here until it has run.
		FutureTask<BluetoothService> start = new FutureTask<BluetoothService>(() -> BluetoothService.GetInstance(app, listener));
		new Handler(looper.getLooper()).post(start);
		BluetoothService service = start.get();

		// On success the listener hears onError with code 0.
		System.out.println("init(" + READER + "): " + service.init(READER));
		for (byte[] request : new byte[][] {{0x01, 0x02}, {0x10, 0x20, 0x30}}) {
			byte[] reply = service.send(request, 3000);
			System.out.println("send " + Util.BinToHex(request, 0, request.length) + " -> reply "
					+ Util.BinToHex(reply, 0, reply.length));
		}
		service.StopConnectBth();
		System.out.println("isConnected after StopConnectBth: " + service.isConnected());
	}
}
