/*
 * The two CRC bytes written after a command and before its closing 0x0d.
 */
package cn.com.selberel.tool.util;

public class CRCUtil {

	/**
	 * CRC-16/XMODEM (polynomial 0x1021, initial value 0) over command.getBytes(), high byte first;
	 * a byte that comes out as '(' (0x28), 0x0d or 0x0a is raised by one, so the CRC never ends a
	 * frame. "123456789" gives 0x31 0xC3.
	 */
	public static byte[] getCRCByte(String command) {
		int crc = 0;
		for (byte b : command.getBytes()) {
			crc ^= (b & 0xff) << 8;
			for (int i = 0; i < 8; i++) {
				crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
			}
		}
		byte[] result = { (byte) (crc >> 8), (byte) crc };
		for (int i = 0; i < result.length; i++) {
			if (result[i] == 0x28 || result[i] == 0x0d || result[i] == 0x0a)
				result[i]++;
		}
		return result;
	}

}
