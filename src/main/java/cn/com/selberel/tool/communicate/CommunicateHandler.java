/*
 * An open device connection as CommConnector hands it out: a serial port (SerialPortHandler) or a
 * USB device behind the native layer (USBHandler).
 */
package cn.com.selberel.tool.communicate;

import cn.com.selberel.tool.exception.CommunicateException;

import java.io.IOException;

public abstract class CommunicateHandler {

	/**
	 * Sends the command, with the CRC when isCRC is true, and returns the reply.
	 */
	public abstract String excuteSimpleCommand(String command, boolean isCRC) throws IOException;

	/**
	 * Sends the command, with the CRC when isCRC is true, and returns the reply when isResponse is
	 * true.
	 */
	public abstract String excuteCommand(String command, boolean isResponse, boolean isCRC)
			throws CommunicateException;

	public abstract void close();

	public abstract String getDeviceName();

}
