/*
 * Checks that a ResJsonPacket survives toJObject followed by Create with every field, including
 * data, row index, total and time, and that Create(null) gives null; also checks the hex output of
 * StringUtil.
 */
package cn.talleza.javaproxy.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import net.sf.json.JSONObject;

import org.junit.Test;

public class ResJsonPacketTest {
	@Test
	public void toJObjectThenCreateGivesThePacketBack() {
		ResJsonPacket packet = new ResJsonPacket(true, 200, "成功");
		JSONObject data = new JSONObject();
		data.accumulate("sign", "abc");
		packet.setData(data);
		packet.setRowIndex(3);
		packet.setTotal(9);
		packet.setTime("2026-12-10 08:00:00");

		ResJsonPacket copy = ResJsonPacket.Create(packet.toJObject());
		assertTrue(copy.getStatus());
		assertEquals(200, copy.getCode());
		assertEquals("成功", copy.getMessage());
		assertEquals("abc", copy.getData().getString("sign"));
		assertEquals(3, copy.getRowIndex());
		assertEquals(9, copy.getTotal());
		assertEquals("2026-12-10 08:00:00", copy.getTime());
		assertNull(ResJsonPacket.Create(null));
	}

	@Test
	public void hexStringKeepsTwoDigitsForNegativeBytes() {
		// Negative bytes must print as two digits: -1 becomes "ff" and -128 becomes "80", while 0
		// keeps its leading zero as "00".
		assertEquals("00ff7f80", StringUtil.byteArrayToHexString(new byte[] {0, -1, 127, -128}));
	}
}
