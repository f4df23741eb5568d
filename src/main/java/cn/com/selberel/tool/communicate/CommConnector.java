/*
 * Lists and opens device connections: serial ports found through the gnu.io API, and USB devices
 * reported by a native USB layer. A single shared instance holds the USB layer and the handler
 * opened most recently. autoSearchLocalcomms produces device names: a serial port's own name, or
 * "USB" plus the device id. connDeviceByName takes such a name back, opens the matching device and
 * stores the resulting handler. getHandler and close then act on that stored handler, so
 * getHandler returns null until a connection has succeeded, and again after a serial port fails
 * to open.
 */
package cn.com.selberel.tool.communicate;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.apache.log4j.Logger;

import usb.IUSBComm;
import usb.USBComm;

public class CommConnector {

	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static CommConnector connector = null;
	private static final Logger logger = Logger.getLogger(CommConnector.class);
	/**
	 * Handler from the last successful openSerialPort or openUSB; it is replaced on each success
	 * and is null before the first one and after a failed openSerialPort.
	 */
	private CommunicateHandler _handler = null;

	private IUSBComm usbComm = new USBComm();


	/**
	 * Registers vendor/product id pairs with the native USB layer so its device search can report
	 * those devices; the private constructor means this runs once per shared instance.
	 */
	private CommConnector() {
		((USBComm) usbComm).addVidPid(1637,20833);
		
		
		((USBComm) usbComm).addVidPid(0x2E66,0x100);
		((USBComm) usbComm).addVidPid(0x2E66,0x101);
		((USBComm) usbComm).addVidPid(0x2E66, 0x102);
		((USBComm) usbComm).addVidPid(0x2E38, 0x01);
		((USBComm) usbComm).addVidPid(0x10A7, 0x002);

	}

	public CommunicateHandler getHandler() {
		return _handler;
	}

	public static CommConnector getInstance() {
		if (connector == null)
			connector = new CommConnector();
		return connector;
	}

	/**
	 * Serial port names come first, in enumeration order, then the USB ids from the native
	 * '#'-separated string, each with "USB" in front; for example "A1#B2#" gives "USBA1" and
	 * "USBB2", because split drops trailing empty strings and any empty entries are skipped.
	 */
	public List<String> autoSearchLocalcomms(){
		List<String> deviceList = new ArrayList<String>();
		Enumeration portEn = CommPortIdentifier.getPortIdentifiers();
		while (portEn.hasMoreElements()) {
			CommPortIdentifier portId = (CommPortIdentifier) portEn
					.nextElement();
			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {// /如果是串口
				deviceList.add(portId.getName());
			}
		}
		String usbDevices = usbComm.findUSBDevices();
		logger.info("-----------------CommConnector-----usbDevices："+usbDevices);
		String[] devices = usbDevices.split("#");
		if (devices != null && devices.length > 0) {
			for (String usbId : devices) {
				if (usbId == null || "".equals(usbId))
					continue;
				deviceList.add("USB"+usbId);
			}
		}
		return deviceList;
	} 
	
	/**
	 * A name that starts with "USB" loses that 3-character prefix and is compared, ignoring case,
	 * with a fresh USB id list, so "USBa1" matches id "A1"; any other name is compared with serial
	 * port names. If nothing matches, the previous _handler (possibly null) is returned; if opening
	 * the serial port fails, null is returned. Exceptions are printed rather than thrown.
	 */
	public CommunicateHandler connDeviceByName(String portName, String baudRate) {
		if(portName.startsWith("USB")){//如果是USB口
			try {
				String usbDevices = usbComm.findUSBDevices();
				String[] devices = usbDevices.split("#");
				System.out.println("----------------usbDevices------1-:"+usbDevices);
				if (devices != null && devices.length > 0) {
					for (String usbId : devices) {
						System.out.println("----------------usbDevices--2---:");
						if (usbId == null || "".equals(usbId))
							continue;
						if(!usbId.equalsIgnoreCase(portName.substring(3)))
							continue;
						openUSB(usbId);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			try {
				Enumeration portEn = CommPortIdentifier.getPortIdentifiers();
				while (portEn.hasMoreElements()) {
					CommPortIdentifier portId = (CommPortIdentifier) portEn.nextElement();
					if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL) {//如果是串口
						if (!portName.equalsIgnoreCase(portId.getName())) continue;
						openSerialPort(portId, baudRate);
						break;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _handler;
	}

	private CommunicateHandler openSerialPort(CommPortIdentifier portId,
			String baudRate) {
		// Falls back to 2400 when baudRate is not a valid integer.
		int baudRateInt = 2400;
		try {
			baudRateInt = Integer.parseInt(baudRate);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		SerialPort serialPort = null;
		try {
			// open com port
			serialPort = (SerialPort) portId.open("Arista", baudRateInt);
			// set port parameters: baud rate, 8 data bits, 1 stop bit, no parity
			serialPort.setSerialPortParams(baudRateInt, SerialPort.DATABITS_8,
					SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			_handler = new SerialPortHandler(portId, serialPort);
		} catch (Exception e) {
			// On failure the half-opened port is closed and _handler is cleared, so the caller gets null.
			e.printStackTrace();
			_handler = null;
			if (serialPort != null)
				serialPort.close();
		}
		return _handler;
	}

	public CommunicateHandler openUSB(String usbId) {
		// No I/O happens here; the handler only pairs the shared native layer with the id.
		_handler = new USBHandler(this.usbComm, usbId);
		return _handler;
	}

	/**
	 * Closes the last handler but leaves the field set.
	 */
	public void close() {
		if (_handler != null) {
			_handler.close();
		}
	}

}
