/*
 * Connects the app to one Bluetooth peer through BluetoothConnModel, wraps outgoing payloads in
 * frames and rebuilds incoming frames. GetInstance creates one shared instance, which starts the
 * session. beginConnectBth blocks until MessageHandler reports the connection state. write and
 * send wrap each payload as 0x4d, a two-byte big-endian length, the payload and an XOR checksum.
 * Incoming hex strings reach the handler, which joins them into frames starting with 0x6d, checks
 * their length and XOR, and passes them to the listener. Callers wait on flags the handler sets:
 * send and read(int) on awaitingReply, read(byte[]) on blthreaddata, beginConnectBth on
 * stateReported.
 */
package com.elvotro.android.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.elvotro.android.ftf.Util;
import com.elvotro.android.lib.Logger;
import com.elvotro.android.lib.TypeConversion;
import com.elvotro.protol.android.BluetoothReceiveListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.BufferUnderflowException;

public class BluetoothService {

	Logger logger = Logger.getInstance(BluetoothService.class);
	Context context;
	/**
	 * Receives every payload, error and timeout; GetInstance replaces it on each call, so the most
	 * recent caller gets all callbacks.
	 */
	BluetoothReceiveListener listener;

	/**
	 * The single shared instance; only the first GetInstance call's Context is ever stored.
	 */
	private static BluetoothService m_Instance;
	
	private boolean isConnected = false;
	private int connectMaxTimes = 10;
	private int connectedTimes = 0;
	
	/**
	 * Runs once per process: it builds the handler, hands it to BluetoothConnModel so state and
	 * data messages come back to this class, and starts the session before any connect.
	 */
	private BluetoothService(Context ctx, BluetoothReceiveListener listener) {
		context = ctx;
		this.listener = listener;
		if(mConnService == null){
			msgHandler = new MessageHandler();
			mConnService = new BluetoothConnModel(context, msgHandler);
			mConnService.startSession();
		}

	}
	/**
	 * Creates the instance on the first call only, but swaps in the new listener on every call.
	 */
	public static  BluetoothService GetInstance(Context ctx, BluetoothReceiveListener listener) {
		if (m_Instance==null)
		{
			m_Instance=new BluetoothService(ctx, listener);
		}
		m_Instance.listener = listener;
		return m_Instance;
	}

	public synchronized boolean isConnected() {
		return isConnected;
	}

	public synchronized  void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	public boolean init(String strBTAddress) {
		return beginConnectBth(strBTAddress);
	}

	/**
	 * Passed to mConnService just before each connectTo, so it must be set before beginConnectBth
	 * to take effect.
	 */
	private boolean conectStyle = false;

	public boolean isConectStyle() {
		return conectStyle;
	}
	public void setConectStyle(boolean conectStyle) {
		this.conectStyle = conectStyle;
	}


	/**
	 * Does nothing new when already connected. Otherwise it clears stateReported, asks
	 * mConnService to connect, then polls every 100 ms until a COMMAND_STATE message sets
	 * stateReported. The result is the connected flag set from that message.
	 */
	public boolean beginConnectBth(String strBTAddress) {
		if (!isConnected()) {
			BTAddress = strBTAddress;
			BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice btDevice = bluetoothAdapter.getRemoteDevice(strBTAddress);
			mConnService.setConectStyle(conectStyle);
			stateReported = false;
			mConnService.connectTo(btDevice);
			// wait until the handler reports the connection state
			while (!stateReported) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			return isConnected();

		} else {
			return isConnected();
		}

	}

	/**
	 * Disconnects by the stored BTAddress, which is set at connect time and updated by
	 * MESSAGE_DEVICE_NAME.
	 */
	public void StopConnectBth() {
		if (isConnected()) {
			isConnected = false;
			mConnService.disconnectSocketFromAddress(BTAddress);
		}
	}

	

	public void closeResource() {
		StopConnectBth();

	}

	/**
	 * Remaining read budget in milliseconds; volatile so that stopRead, called from another
	 * thread, is seen by the polling loop in read(byte[]).
	 */
	volatile long spendTime = 0;
	long outTimeMill = 3000;

	/**
	 * Also clears awaitingReply, which releases any caller waiting in send or read(int).
	 */
	public void setTimeOutTime(long outTimeMill) {
		this.outTimeMill = outTimeMill;
		logger.debug("停止柱塞");
		awaitingReply = false;
	}

	/**
	 * Sets the budget below -1000, which read(byte[]) treats as a user stop rather than a timeout.
	 */
	public void stopRead() {

		spendTime = -2000;
	}

	/**
	 * Polls every 200 ms for a complete frame stored in blthreaddata by the handler, charging 200
	 * against spendTime each time. With outTimeMill 3000, the budget reaches 0 after 15 polls and
	 * the read fails as timed out. readBufferLock keeps concurrent callers from taking the same
	 * frame.
	 */
	public int read(byte[] readdata) throws IOException {
		if (!this.isConnected()) {
			throw new IOException("Bluetooth is close");
		}
		synchronized (readBufferLock) {
			spendTime = outTimeMill;
			int bufferSize = 0;

			while (true) {
				if (!this.isConnected()) {
					throw new IOException("FskInputStream is close");
				}
				try {
					if (spendTime < -1000) {
						throw new IOException("user stop");
					}
					if (spendTime <= 0) {
						throw new IOException("read time out");
					}

					bufferSize = 0;
					if (blthreaddata != null) {
						bufferSize = blthreaddata.length;
					}
					if (bufferSize > 0) {
						logger.debug(" Bluetooth read Data: "
								+ Util.BinToHex(blthreaddata, 0, bufferSize));
						// The frame is copied and blthreaddata cleared first, so each frame the
						// handler stores is returned at most once.
						byte[] readdatatmp = new byte[blthreaddata.length];
						System.arraycopy(blthreaddata, 0, readdatatmp, 0,
								readdatatmp.length);
						blthreaddata = null;

						if (checkData(readdatatmp, bufferSize)) {
							// Copies the frame minus two bytes, starting at offset 1. For a 7-byte
							// frame, 5 bytes from index 1 go to readdata.
							bufferSize = bufferSize - 2;
							System.arraycopy(readdatatmp, 1, readdata, 0,
									bufferSize);
							return bufferSize;
						} else {
							continue;
						}
					}
					try {
						spendTime = spendTime - 200;
						Thread.sleep(200);
						continue;
					} catch (InterruptedException ine) {
						ine.printStackTrace();
						Thread.currentThread().interrupt();
					}
				} catch (BufferUnderflowException be) {
					if (spendTime < -1000) {
						throw new IOException("user stop");
					}
					if (spendTime < 0) {
						throw new IOException("read time out");
					}
					try {
						spendTime = spendTime - 200;
						Thread.sleep(200);
						bufferSize = 0;
						continue;
					} catch (InterruptedException ine) {
						ine.printStackTrace();
					}
				} catch (BufferOverflowException be) {
				}
				return -1;
			}
		}
	}

	/**
	 * Accepts a frame only when its declared length plus 4 (header byte, two length bytes,
	 * checksum) equals len and the last byte equals the XOR of all bytes before it. Example: 6d 00
	 * 02 AA BB cs needs len 6.
	 */
	private boolean checkData(byte[] readdata, int len) {
		byte[] lenbuf = new byte[2];
		lenbuf[0] = readdata[1];
		lenbuf[1] = readdata[2];

		int datalen = TypeConversion.bytesToShortEx(lenbuf, 0);
		logger.debug("datalength:" + datalen + "readdata " + len);
		if (datalen + 4 == len) {
			if (readdata[len - 1] == (byte) xorChecksum(readdata, 0, len - 1)) {
				return true;
			}
			logger.debug("data xor error ");
			return false;

		} else {
			logger.debug("datalen error");
			return false;
		}
	}

	// XOR checksum over buf[startpos .. startpos + len)
	private int xorChecksum(byte[] buf, int startpos, int len) {
		int sum = 0;
		for (int i = startpos; i < startpos + len; i++) {

			sum ^= buf[i];
		}
		return sum;
	}
	
	/**
	 * Partial incoming frame kept between handler messages while accepting is true.
	 */
	private byte[] acceptData;
	private boolean accepting = false;
	String BTAddress;
	/**
	 * Set by the COMMAND_STATE branch of the handler; beginConnectBth spins on it.
	 */
	private volatile boolean stateReported = false;
	/**
	 * True while a caller waits for a reply; cleared by a valid frame, by a timeout or by
	 * setTimeOutTime.
	 */
	private volatile boolean awaitingReply = false;
	/**
	 * Payload of the last valid frame, without header, length and checksum; send and read(int)
	 * return it.
	 */
	private byte[] readData;
	/**
	 * Waits for the next frame without sending. The wait is timeout/10 sleeps of 10 ms, so 1000
	 * gives 100 checks, and a timeout below 10 times out at once. On timeout it calls onTimeOut
	 * and returns null.
	 */
	public synchronized byte[] read(int timeout) {
		if (isConnected()){
			readData = null;
			awaitingReply = true;
			while(awaitingReply){
				for(int i = 0;i<timeout/10;i++){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!awaitingReply){
						logger.debug("接受到數據");
						break;
					}
				}
				if(awaitingReply){
					logger.debug("蓝牙接收数据超时");
					listener.onTimeOut();
					awaitingReply = false;
				}
			}
			if (readData != null){
				logger.debug("bluetooth read data:"+Util.BinToHex(readData,0, readData.length));
			}
			return readData;
		}
		
		logger.debug("蓝牙设备未连接");
		return null;
		
	}
	
	/**
	 * Frame example: a 300-byte payload gives byte 1 = 1 and byte 2 = 44 (300 = 1*256 + 44), 304
	 * bytes in all, the last being the XOR of the first 303.
	 */
	public synchronized void write(byte[] data){
		if(isConnected()){
			byte[] senddata = new byte[data.length+4];
			senddata[0] = (byte)0x4d;
			senddata[1] =(byte) (data.length/0x100);
			senddata[2] = (byte)(data.length%0x100);
			System.arraycopy(data, 0, senddata,3, data.length);
			senddata[senddata.length-1] =  (byte) xorChecksum(senddata, 0, senddata.length-1);
			logger.debug("bluetooth senddata:"+ Util.BinToHex(senddata,0, senddata.length));
			mConnService.writeToAllSockets(senddata);
		}else{
			logger.debug("蓝牙未连接");
		}
	}
	/**
	 * Builds the same frame as write, then waits like read(int). readData is cleared and
	 * awaitingReply set before the write so that a reply arriving immediately is neither lost nor
	 * confused with an earlier one.
	 */
	public byte[] send(byte[] data,int timeout){
		if (isConnected()){
			readData = null;
			byte[] senddata = new byte[data.length+4];
			senddata[0] = (byte)0x4d;
			senddata[1] =(byte) (data.length/0x100);
			senddata[2] = (byte)(data.length%0x100);
			System.arraycopy(data, 0, senddata,3, data.length);
			senddata[senddata.length-1] =  (byte) xorChecksum(senddata, 0, senddata.length-1);
			logger.debug("bluetooth senddata:"+ Util.BinToHex(senddata,0, senddata.length));
			awaitingReply = true;
			mConnService.writeToAllSockets(senddata);
			
			while(awaitingReply){
				for(int i = 0;i<timeout/10;i++){
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if(!awaitingReply){
						logger.debug("接受到數據");
						break;
					}
				}
				if(awaitingReply){
					logger.debug("蓝牙接收数据超时");
					listener.onTimeOut();
					awaitingReply = false;
				}
			}
			if (readData != null){
				logger.debug("返回數據:"+Util.BinToHex(readData,0, readData.length));
			}
			return readData;
		}		
		logger.debug("蓝牙设备未连接");
		return null;
	}
	
	public synchronized void disConnected(){
		logger.debug("蓝牙断开");
		mConnService.terminated();
	}
	
	/**
	 * Runs on the Handler's looper thread and is the only writer of acceptData, accepting,
	 * readData, blthreaddata and stateReported, plus one of the paths that clear awaitingReply.
	 */
	private class MessageHandler extends Handler{
		public String deviceName = null;
	
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MESSAGE_READ:
				if (msg.obj != null) {
					String readBuf =(String) msg.obj;
					logger.debug("长度"+msg.arg1+" 数据:"+readBuf);
					// msg.obj is a hex string from BluetoothConnModel; it is turned back into
					// bytes here before framing.
					byte[] temp =Util.HexToBin(readBuf); 
					int acceptDataSumLen = 0;
					if(accepting){
					
					// append the new chunk to the partially received frame
					byte[] joined = new byte[acceptData.length + temp.length];
					System.arraycopy(acceptData, 0, joined, 0, acceptData.length);
					System.arraycopy(temp, 0, joined, acceptData.length, temp.length);
					acceptData = joined;
					// acceptDataSumLen is a local that starts at 0 on every message, so the
					// declared length is always re-read from bytes 1 and 2 of the joined buffer.
					// With two bytes or fewer it stays 0, and the size check that follows keeps
					// waiting.
					if(acceptDataSumLen == 0 && acceptData.length > 2){
						acceptDataSumLen = Util.UnB(acceptData[1])*256+Util.UnB(acceptData[2]);
						logger.debug("重新计算长度 "+acceptDataSumLen);
					}
					
					if(acceptDataSumLen+4 == acceptData.length){
						byte sum = (byte)xorChecksum(acceptData,0,acceptData.length-1);
						if(sum == acceptData[acceptData.length-1]){
							byte[] read = new byte[acceptData.length-4];
							System.arraycopy(acceptData, 3, read, 0,
									read.length);
							listener.onReceiveData(read);
							readData = new byte[read.length];
							System.arraycopy(read, 0, readData, 0, read.length);
							// The whole frame, header and checksum included, is kept for
							// read(byte[]), while readData gets only the payload for send and
							// read(int).
							blthreaddata = acceptData;
							acceptData = null;
							awaitingReply = false;
							acceptDataSumLen = 0;
							accepting = false;
						}else{
							logger.debug("数据校验出错");
							listener.onError(-1, "数据校验失败");
							accepting = false;
							acceptData = null;
							acceptDataSumLen = 0;
						}
					}else if(acceptDataSumLen+4>acceptData.length){
						logger.debug("继续接收");
						accepting = true;
					}else{
						listener.onError(-1, "数据长度错误");
						acceptData = null;
						accepting = false;
						acceptDataSumLen = 0;
					}
				}else{
					acceptData = temp;
					// frame: 0x6d, 2-byte length, payload, XOR checksum
					if (acceptData.length > 3 && acceptData[0] == (byte)0x6d){
						
						// The length is big-endian and unsigned: bytes 00 02 give 2, so the full
						// frame is 6 bytes.
						acceptDataSumLen = Util.UnB(acceptData[1])*256+Util.UnB(acceptData[2]);
						logger.debug("收到数据长度"+acceptData.length);
						logger.debug("数据总长度"+acceptDataSumLen);
						if(acceptData.length == acceptDataSumLen+4){
							byte sum = (byte)xorChecksum(acceptData,0,acceptData.length-1);
							if(sum == acceptData[acceptData.length-1]){
								byte[] read = new byte[acceptData.length-4];
								System.arraycopy(acceptData, 3, read, 0,
										read.length);
								listener.onReceiveData(read);
								readData = new byte[read.length];
								System.arraycopy(read, 0, readData, 0, read.length);
								blthreaddata = acceptData;
								acceptData = null;
								awaitingReply = false;
								acceptDataSumLen = 0;
								accepting = false;
							}else{
								logger.debug("数据校验出错");
								listener.onError(-1, "数据校验失败");
								accepting = false;
								acceptData = null;
								acceptDataSumLen = 0;
							}
						}else if(acceptData.length<acceptDataSumLen+4){
							logger.debug("数据长度不够,继续等待");
							accepting = true;	
						}else{
							listener.onError(-1, "数据长度错误");
							acceptData = null;
							accepting = false;
							acceptDataSumLen = 0;
						}
					}else{
						logger.debug("数据长度不够,继续等待");
						// A first chunk of three bytes or fewer is kept for joining only if it
						// starts with 0x6d. Otherwise accepting stays false and the next chunk
						// replaces it.
						accepting = acceptData[0] == (byte)0x6d;
					}
				}
					
					deviceName = null;
				}
				break;
			case MESSAGE_DEVICE_NAME:
				mDevice = (BluetoothDevice) msg.obj;
				BTAddress = mDevice.getAddress();
				deviceName = mDevice.getName();
				break;
			// Reported to the listener as error code 0 through onError.
			case 2001:
				listener.onError(0, "蓝牙连接成功");
				break;
			case COMMAND_STATE:
				// The connection result travels as a boolean in the message bundle under
				// REQUEST_COMMAND_STATE. A false value is also reported as error code -2.
				setConnected(msg.getData().getBoolean(REQUEST_COMMAND_STATE));
				logger.debug("连接状态:"+msg.getData().getBoolean(REQUEST_COMMAND_STATE));
				if (!msg.getData().getBoolean(REQUEST_COMMAND_STATE)) {
					listener.onError(-2, "蓝牙断开连接");
				}
				// Set last, so beginConnectBth reads the connected flag only after it has been
				// updated.
				stateReported = true;
				break;

			// Only notifies the listener; the connected flag is left unchanged here.
			case MESSAGE_DISCONNECTED:
				logger.debug("蓝牙连接断开 dreamer2");
				listener.onError(-2, "蓝牙连接断开");
				break;

			default:
				break;
			}

		}

		/**
		 * Prefixes "Me : " for outgoing text and the current deviceName for incoming text, then
		 * broadcasts the result in the "STR" extra.
		 */
		private void sendBroadcast(String str, String action) {
			String displayString = null;
			if (action.equals("OUTGOING_MSG")) {
				displayString = "Me : " + str;
			} else if (action.equals("INCOMING_MSG")) {
				displayString = deviceName + " : " + str;
			} else {
				displayString = str;
			}
			Intent intent = new Intent(action);
			intent.putExtra("STR", displayString);
			context.sendBroadcast(intent);
		}

	}

    /**
     * These codes are matched against Message.what; handleMessage acts on MESSAGE_READ,
     * MESSAGE_DEVICE_NAME, COMMAND_STATE and MESSAGE_DISCONNECTED, plus 2001.
     */
    public static final int MESSAGE_STATE_CHANGE = 1;

    public static final int MESSAGE_READ = 2;
    // define the read message;

    public static final int MESSAGE_WRITE = 3;
    // define the write message;

    public static final int MESSAGE_DEVICE_NAME = 4;
    // define the device name message;

    public static final int MESSAGE_TOAST = 5;
    // define the toast message;

    public static final int COMMAND_STATE = 6;
    // define the command state;

    public static final int MESSAGE_DISCONNECTED = 7;
    // define the disconnected message;

    public static final String SEND_MSG_FROM_BT_ACTION = "SEND_MSG_FROM_BT_ACTION";

    public static final String CONNECT_REQUEST_ACTION = "CONNECT_REQUEST_ACTION";

    public static final String DISCONNECT_REQUEST_ACTION = "DISCONNECT_REQUEST_ACTION";

    public static final String REQUEST_ECHO_ACTION = "REQUEST_ECHO_ACTION";

    public static final String TOAST = "toast";
    public static final String REQUEST_COMMAND_STATE = "REQUEST_COMMAND_STATE";

    String strBTPsd="1234";
    String uuidHeader="00001101-0000-1000-8000-00805F9B34FB";
    public BluetoothSocket bluetoothSocket=null;
	public Thread connectBthTask=null;
	public InputStream bthInputStream=null;
	public OutputStream bthOutputStream=null;
	BluetoothDevice device=null;
    /**
     * Owns the socket session. Every connect, write and disconnect in this class goes through it.
     */
    private BluetoothConnModel mConnService=null;
    private BluetoothDevice mDevice = null;


    /**
     * Static, so it outlives instances; it is created once, in the constructor.
     */
    private static MessageHandler msgHandler;


	/**
	 * Last complete validated frame, written on the handler thread and taken by read(byte[]);
	 * volatile so the polling thread sees the update.
	 */
	private volatile byte[] blthreaddata=null;
	private Object readBufferLock=new Object();

}
