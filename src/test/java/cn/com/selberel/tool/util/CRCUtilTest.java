package cn.com.selberel.tool.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class CRCUtilTest {

	@Test
	public void givesXmodemCRCWithFrameBytesRaised() {
		assertArrayEquals(new byte[] { 0x31, (byte) 0xC3 }, CRCUtil.getCRCByte("123456789"));
		// "QAP" gives 0x0d 0xf6; the 0x0d would end the frame
		assertArrayEquals(new byte[] { 0x0e, (byte) 0xf6 }, CRCUtil.getCRCByte("QAP"));
	}

}
