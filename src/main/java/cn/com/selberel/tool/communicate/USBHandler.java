/*
 * Sends commands through the native USB layer to one device id. The layer's CRC mode is set before
 * each command, and every command gets "\r" appended. sendCommand turns the reply bytes into a
 * string without their last byte. An empty string counts as no answer and is retried.
 */
package cn.com.selberel.tool.communicate;

import cn.com.selberel.tool.exception.CommunicateException;
import cn.com.selberel.tool.util.StringUtils;

import java.io.IOException;

import usb.IUSBComm;

public class USBHandler extends CommunicateHandler {

	private String usbId;

	private IUSBComm usbComm;

	public USBHandler(IUSBComm usbComm, String usbId) {
		this.usbComm = usbComm;
		this.usbId = usbId;
	}

	@Override
	public String excuteSimpleCommand(String command, boolean isCRC)
			throws IOException {
		// The CRC mode is held by usbComm, not by this handler, so it is set again on every call.
		if (isCRC) {
			usbComm.setUseCRC(1);
		} else {
			usbComm.setUseCRC(0);
		}
		String returnValue = "";
		int time = 0;
		// At most three sends in total; if all three come back empty, an IOException is thrown.
		while (StringUtils.isEmpty(returnValue)) {
			if (time >= 3) {
				break;
			}
			returnValue = this.sendCommand(usbId, command+"\r");
			time++;
		}
		if (StringUtils.isEmpty(returnValue)) {
			throw new IOException();
		}
		return returnValue;
	}

	@Override
	public synchronized String excuteCommand(String command, boolean isResponse, boolean isCRC)
			throws CommunicateException {
		if (isCRC) {
			usbComm.setUseCRC(1);
		} else {
			usbComm.setUseCRC(0);
		}
		// The first send always happens. When isResponse is true, an empty reply is retried up to
		// two more times before the exception. When it is false, an empty reply is returned as is.
		String returnValue = this.sendCommand(usbId, command+"\r");
		System.out.println("----------USBHandler-------usbId:"+usbId+",   command:" +command);
		System.out.println("--1--returnValue:"+returnValue);
		if (isResponse) {
			int time = 0;
			while (StringUtils.isEmpty(returnValue)) {
				if (time >= 2)
					break;
				returnValue = this.sendCommand(usbId, command+"\r");
				time++;
			}
			if (StringUtils.isEmpty(returnValue)) {
				throw new CommunicateException("Communication exception");
			}
		}
		
		System.out.println("--2--returnValue:"+returnValue);
		return returnValue;
	}

	public String sendCommand(String usbID, String command) {
        StringBuilder sb = new StringBuilder();
        byte [] bytes = this.usbComm.sendCommand(usbID, command);
		System.out.println("bytes.length:"+bytes.length);
        // the last byte of the reply is left out
        for(int i=0;i<bytes.length-1;i++){
            sb.append((char) bytes[i]);

        }
		return sb.toString();
	}

	@Override
	public void close() {
		// Errors from closing are ignored.
		if (usbComm != null) {
			try {
				usbComm.closeUSBPort(this.usbId);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public String getDeviceName() {
		// Uses the same "USB"+id form that CommConnector lists and matches.
		return "USB"+usbId;
	}

}
