/*
 * Tests through CommConnector, against device stand-ins (target/stubs/device) started
 * before gnu.io is first used: the serial port of gnu.io.rxtx.SerialPorts and the USB device A1 of
 * USBDEVICE_ATTACHED, both set by surefire in pom.xml. B2 is attached under a pair that
 * CommConnector doesn't register, and nothing runs at C3's path.
 */
package cn.com.selberel.tool.communicate;

import static org.junit.Assert.*;

import cn.com.selberel.tool.exception.CommunicateException;
import cn.com.selberel.tool.util.CRCUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CommConnectorTest {
	/**
	 * Path of the serial device link; startDevices creates its parent directory and puts the
	 * usb-a1 link beside it.
	 */
	private static final String PORT = System.getProperty("gnu.io.rxtx.SerialPorts");
	private static Process serialDevice;
	private static Process usbDevice;
	/**
	 * One connector shared by all tests; tests that open a device close it in finally, so an open
	 * port does not carry into the next test.
	 */
	private final CommConnector connector = CommConnector.getInstance();

	@BeforeClass
	public static void startDevices() throws Exception {
		File run = new File(PORT).getParentFile();
		run.mkdirs();
		serialDevice = startDevice(new File(PORT));
		usbDevice = startDevice(new File(run, "usb-a1"));
	}

	/**
	 * Deleting the old link first makes the loop wait for the new process to create it; it polls
	 * every 50 ms with no time limit.
	 */
	private static Process startDevice(File link) throws Exception {
		link.delete();
		Process device = new ProcessBuilder("target/stubs/device", link.getPath()).inheritIO().start();
		while (!link.exists())
			Thread.sleep(50);
		return device;
	}

	@AfterClass
	public static void stopDevices() {
		serialDevice.destroy();
		usbDevice.destroy();
	}

	/**
	 * Expected answer: '(' and the command echoed, then, when isCRC, the two CRC bytes as chars. &
	 * 0xff turns 0xf6 into char 0xF6 rather than the sign-extended 0xFFF6. For "QAP" with CRC this
	 * gives "(QAP" plus chars 0x0e and 0xf6.
	 */
	private static String reply(String command, boolean isCRC) {
		byte[] crc = CRCUtil.getCRCByte(command);
		return "(" + command + (isCRC ? "" + (char) (crc[0] & 0xff) + (char) (crc[1] & 0xff) : "");
	}

	@Test
	public void listsSerialPortsThenRegisteredUSBDevices() {
		// Serial ports come before USB ids, which are upper-cased and prefixed "USB". B2 is
		// missing, while C3 is listed although nothing answers there.
		assertEquals(Arrays.asList(PORT, "USBA1", "USBC3"), connector.autoSearchLocalcomms());
	}

	@Test
	public void serialPortAnswers() throws Exception {
		CommunicateHandler handler = connector.connDeviceByName(PORT, "2400");
		try {
			assertTrue(handler instanceof SerialPortHandler);
			assertEquals("ttyUPS", handler.getDeviceName());
			assertEquals(reply("Q3WS", false), handler.excuteCommand("Q3WS", true, false));
			// QAP's CRC is 0x0d 0xf6: the first byte is raised, the second is above 0x7f
			assertEquals(reply("QAP", true), handler.excuteCommand("QAP", true, true));
			assertEquals(reply("QPI", false), handler.excuteSimpleCommand("QPI", false));
		} finally {
			connector.close();
		}
	}

	@Test
	public void usbDeviceAnswers() throws Exception {
		// The lower-case name still opens A1, and getDeviceName reports it upper-cased.
		CommunicateHandler handler = connector.connDeviceByName("USBa1", "2400");
		try {
			assertTrue(handler instanceof USBHandler);
			assertEquals("USBA1", handler.getDeviceName());
			assertEquals(reply("QBV", true), handler.excuteCommand("QBV", true, true));
			assertEquals(reply("QBV", true), handler.excuteSimpleCommand("QBV", true));
		} finally {
			connector.close();
		}
	}

	@Test
	public void closedSerialPortOpensAgain() throws Exception {
		CommunicateHandler first = connector.connDeviceByName(PORT, "2400");
		connector.close();
		CommunicateHandler second = connector.connDeviceByName(PORT, "2400");
		try {
			// After close, the same name gives a new handler, and that handler works.
			assertNotSame(first, second);
			assertEquals(reply("Q3WS", false), second.excuteCommand("Q3WS", true, false));
		} finally {
			connector.close();
		}
	}

	@Test
	public void unmatchedNameKeepsHandlerAndRefusedOrBadBaudRate() throws Exception {
		CommunicateHandler before = connector.getHandler();
		// A baud rate that is not a number still gives a handler that answers.
		CommunicateHandler handler = connector.connDeviceByName(PORT, "fast");
		try {
			assertNotSame(before, handler);
			assertEquals(reply("Q3WS", false), handler.excuteCommand("Q3WS", true, false));
			// A name that matches no device returns the current handler unchanged, for serial and
			// USB names alike.
			assertSame(handler, connector.connDeviceByName("COM99", "2400"));
			assertSame(handler, connector.connDeviceByName("USBZZ", "2400"));
			// the port refuses this baud rate, so it fails to open after another device was opened
			handler.close();
			connector.connDeviceByName("USBa1", "2400");
			// A failed open returns null and also clears the connector's handler, even though the
			// USB handler was current.
			assertNull(connector.connDeviceByName(PORT, "-5"));
			assertNull(connector.getHandler());
		} finally {
			// Closing through the handler, not the connector, since the connector may hold no
			// handler by now.
			handler.close();
		}
	}

	@Test
	public void serialPortTimesOut() throws Exception {
		CommunicateHandler handler = connector.connDeviceByName(PORT, "2400");
		// SIGSTOP freezes the device, so nothing answers on the port.
		signal("-STOP");
		try {
			try {
				handler.excuteCommand("Q3WS", true, false);
				fail();
			} catch (CommunicateException e) {
				assertEquals("Communication time out", e.getMessage());
			}
			try {
				handler.excuteSimpleCommand("Q3WS", false);
				fail();
			} catch (IOException e) {
			}
			// When no reply is awaited, the frozen port gives null instead of an error.
			assertNull(handler.excuteCommand("Q3WS", false, false));
		} finally {
			signal("-CONT");
			// lets the device answer the waiting lines before the port closes
			Thread.sleep(300);
			connector.close();
		}
	}

	private static void signal(String signal) throws Exception {
		// Runs the system kill command on the serial device's process id, and waits for it to
		// finish.
		new ProcessBuilder("kill", signal, String.valueOf(serialDevice.pid())).start().waitFor();
	}

	@Test
	public void silentUSBDeviceFails() throws Exception {
		CommunicateHandler handler = connector.connDeviceByName("USBC3", "2400");
		try {
			handler.excuteCommand("QBV", true, true);
			fail();
		} catch (CommunicateException e) {
		}
		try {
			handler.excuteSimpleCommand("QBV", true);
			fail();
		} catch (IOException e) {
		}
		// Without a reply awaited, the silent USB device gives "", where the serial port gave
		// null.
		assertEquals("", handler.excuteCommand("QBV", false, true));
		connector.close();
	}

}
