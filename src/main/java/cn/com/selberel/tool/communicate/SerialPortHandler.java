/*
 * Exchanges text commands with a device over an open serial port. Each command is written as its
 * bytes, optionally followed by a CRC from CRCUtil, then a carriage return (0x0d). The reply is
 * then read byte by byte until the next 0x0d. The constructor sets a 1200 ms receive timeout and
 * keeps the port's input and output streams, which both command methods share. excuteSimpleCommand
 * waits up to 1 s and reports failure with an IOException; excuteCommand waits up to 3 s and
 * reports failure with a CommunicateException.
 */
package cn.com.selberel.tool.communicate;

import cn.com.selberel.tool.exception.CommunicateException;
import cn.com.selberel.tool.util.CRCUtil;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SerialPortHandler extends CommunicateHandler {
	private CommPortIdentifier portId;
	private InputStream input = null;
	private OutputStream output = null;
	private SerialPort serialPort;

	public SerialPortHandler(CommPortIdentifier portId, SerialPort serialPort)
			throws IOException {
		try {
			// The receive timeout lets read() return when no data arrives, so the deadline loops
			// in the command methods get rechecked; if enabling it is unsupported, the error is
			// only printed.
			serialPort.enableReceiveTimeout(1200);
		} catch (UnsupportedCommOperationException e) {
			e.printStackTrace();
		}
		this.portId = portId;
		this.serialPort = serialPort;
		input = serialPort.getInputStream();
		output = serialPort.getOutputStream();
	}

	/**
	 * Synchronized, so two calls on the same handler cannot interleave their writes and reads.
	 */
	@Override
	public synchronized String excuteSimpleCommand(String command, boolean isCRC) throws IOException {

		// 清除输入流的缓存
		clearbuffer();

		// 求字符串的CRC码
		byte[] crc = CRCUtil.getCRCByte(command);

		// getBytes uses the platform default charset.
		byte[] bytes = command.getBytes();
		output.write(bytes);
		if(isCRC){
			output.write(crc);
		}
		output.write(0x0d);
		output.flush();
		// The reply is complete only when 0x0d arrives, and that byte is not kept: incoming bytes
		// "ABC" then 0x0d give "ABC".
		long end = System.currentTimeMillis() + 1000;
		StringBuilder sb = new StringBuilder();
		int ch = -1;
		boolean foundCR = false;
		while (System.currentTimeMillis() < end) {
			// A negative read (timeout or no data) just loops again until the deadline.
			if ((ch = input.read()) < 0)
				continue;
			if (ch == 0x0d) {
				foundCR = true; // find 0x0d directly
				break;
			}
			sb.append((char) ch);
		}
		// With no terminator before the deadline, any partial reply is discarded and a
		// message-less IOException is thrown.
		if(!foundCR)throw new IOException();
		return sb.toString();
	}
	
	/**
	 * Discards bytes already waiting, so an earlier reply is not read as the answer to the next
	 * command; errors are printed and ignored.
	 */
	private void clearbuffer() {
		int buflen;
		try {
			buflen = input.available();
			while (buflen > 0) {
				input.read();
				buflen--;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public String excuteCommand(String command, boolean isResponse, boolean isCRC)
			throws CommunicateException {
		int ch;
		try {
			// 清除输入流的缓存
			clearbuffer();

			// 求字符串的CRC码
			byte[] crc = CRCUtil.getCRCByte(command);
			byte[] bytes = command.getBytes();
			output.write(bytes);
			if(isCRC){
				output.write(crc);
			}
			output.write(0x0d);
			output.flush();

			// When isResponse is false, nothing is read and the method returns null.
			if (isResponse) {
				long end = System.currentTimeMillis() + 3 * 1000;
				StringBuilder sb = new StringBuilder();
				boolean foundCR = false;
				while (System.currentTimeMillis() < end) {
					if ((ch = input.read()) < 0)
						continue;
					if (ch == 0x0d) {
						foundCR = true; // find 0x0d directly
						break;
					}
					sb.append((char) ch);
				}
				if (!foundCR)
					throw new CommunicateException("Communication time out");
				return sb.toString();
			}
		} catch (IOException e) {
			throw new CommunicateException("Communication exception:"
					+ e.getMessage());
		}
		return null;
	}

	@Override
	public void close() {
		if (input != null)
			try {
				input.close();
			} catch (IOException e) {
			}
		if (output != null)
			try {
				output.close();
			} catch (IOException e) {
			}
		if (serialPort != null)
			try {
				serialPort.close();
			} catch (Exception e) {
			}
	}

	@Override
	public String getDeviceName() {
	    // Keeps only the text after the last '/', so "/dev/ttyS0" becomes "ttyS0"; "COM3", or a
	    // name whose only '/' is at index 0, is returned unchanged.
	    String portName = portId.getName();
	    int index = portName.lastIndexOf("/");
	    if (index > 0) {
		portName = portName.substring(index + 1, portName.length());
	    }
	    return portName;
	}

	/**
	 * Manual check that opens COM3 at 2400 baud, 8N1, sends "Q3WS" without CRC 30 times and prints
	 * each reply.
	 */
	public static void main(String[] args) {
		Enumeration en = CommPortIdentifier.getPortIdentifiers();
		while (en.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) en.nextElement();
			if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL)
				continue;
			if (!portId.getName().equalsIgnoreCase("COM3"))
				continue;
			System.out.println(portId.getName());
			try {
				SerialPort serialPort = (SerialPort) portId.open("Arista",
						2400);
				serialPort.setSerialPortParams(2400,
						SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
						SerialPort.PARITY_NONE);
				SerialPortHandler handler = new SerialPortHandler(portId,
						serialPort);
				for (int i = 0; i < 30; i++) {
					String q3ws = handler.excuteCommand("Q3WS",
							true, false);
					System.out.println("====i:" + i + ",  " + "=====Q3WS====:"
							+ q3ws);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
	}

}
