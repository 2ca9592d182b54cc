/*
 * Checks the parts of call setup that need no camera or network: the resolution choices and their
 * width-to-height table, and how MediaVideo turns a requested width into a format string and
 * dimension. It also checks that a packet built by Call.createCallPacket keeps every call
 * parameter through bytes and back. Finally, it checks that each RTP packet from the JPEG codec
 * registered by MediaVideo keeps its own fragment offset. The packet test sets static
 * DesktopPlayerMgr fields and clears controller at its end.
 */
package jp.brisalor.cam.jmf.rtp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.util.CollectionsUtil;

import java.awt.Dimension;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.media.Buffer;
import javax.media.Codec;
import javax.media.Format;
import javax.media.format.RGBFormat;
import javax.media.pim.PlugInManager;

import jp.brisalor.cam.ipmsg.Packet;

import org.junit.jupiter.api.Test;

/** 通話の開始条件のうちデバイスなしで確かめられるもの */
class CallSetupTest {

	@Test
	void resolutionChoicesGiveRequestedSizes() {
		// getSize maps each choice to a width; the highest full-screen choice maps to 99999, a
		// width that has no entry in CameraAspectRates.
		assertEquals(320, Call.getSize(PhoneConst.s320));
		assertEquals(640, Call.getSize(PhoneConst.s640));
		assertEquals(640, Call.getSize(PhoneConst.s640f));
		assertEquals(99999, Call.getSize(PhoneConst.sHighestFull));
		assertFalse(PhoneConst.s640.contains("FullScreen"));
		assertTrue(PhoneConst.s640f.contains("FullScreen") && PhoneConst.sHighestFull.contains("FullScreen"));

		// 幅 → 高さ（libjitsi へ渡すサイズ、カメラのフォーマットの絞り込み）
		assertEquals(240, PhoneConst.CameraAspectRates.get(320));
		assertEquals(480, PhoneConst.CameraAspectRates.get(640));
		assertEquals(720, PhoneConst.CameraAspectRates.get(1280));
		assertEquals(1080, PhoneConst.CameraAspectRates.get(1920));
		assertFalse(PhoneConst.CameraAspectRates.containsKey(99999));
	}

	@Test
	void videoConnectorUsesTheTableForItsFormat() {
		// setRequestSize alone decides the format string and dimension returned below.
		MediaVideo video = new MediaVideo(new RTPController());
		video.setRequestSize(640);
		assertEquals(MediaVideo.formatStr640, video.getFormatString());
		assertEquals(new Dimension(640, 480), video.getDimension());

		video.setRequestSize(1280);
		// A width in the table without a named constant gets a string built from the table, width
		// 1280 with height 720 giving "1280x720|width=1280,height=720".
		assertEquals("1280x720|width=1280,height=720", video.getFormatString());

		video.setRequestSize(500); // 表にない幅は 320
		assertEquals(MediaVideo.formatStr320, video.getFormatString());
		assertEquals(new Dimension(320, 240), video.getDimension());

		video.setRequestSize(99999); // 最高解像度
		assertEquals(PhoneConst.formatStrHighestResolution, video.getFormatString());
	}

	@Test
	void callPacketCarriesTypeAndSessionAndIsParsedBack() {
		// These values come back as packet parameters below: the videophone command, size 640,
		// videophone on and the session id.
		RTPController controller = new RTPController();
		controller.command = Call.CommandVideophone;
		controller.videoSize = 640;
		DesktopPlayerMgr.controller = controller;
		DesktopPlayerMgr.videoEnabled = true;
		DesktopPlayerMgr.CallSessionID = "1700000000000";

		// Two user ids are joined by ';', and the boolean argument appears as IS_CONFIRM "true".
		Packet sent = Call.createCallPacket("USER1@PC1;USER2@PC2", true);
		// 受信側は UDP のバイト列から Packet を復元し、CAM_COMMAND で Call に振り分ける
		Packet recv = new Packet(sent.getBytes(), new InetSocketAddress("127.0.0.1", 2425));

		assertEquals("CMD_TELEPHONE", recv.getParam("CAM_COMMAND"));
		assertEquals(Call.CommandVideophone, recv.getParam(Call.PARAM_CommandName));
		assertEquals("true", recv.getParam(Call.PARAM_Videophone));
		assertEquals("false", recv.getParam(Call.PARAM_RemoteDesktop));
		assertEquals("1700000000000", recv.getParam(Call.CALL_SESSION_ID));
		assertEquals("640", recv.getParam(Call.VIDEO_SIZE));
		assertEquals("true", recv.getParam(Call.IS_CONFIRM));

		List<String> ids = new ArrayList<String>();
		// addToken splits USERID_LIST back into the two ids in their original order.
		CollectionsUtil.addToken(ids, recv.getParam(Call.USERID_LIST));
		assertEquals(Arrays.asList("USER1@PC1", "USER2@PC2"), ids);
		// Cleared so that the static controller set above does not carry over into other tests.
		DesktopPlayerMgr.controller = null;
	}

	@Test
	void jpegRtpPacketsOfAFrameEachKeepTheirFragment() throws Exception {
		new MediaVideo(new RTPController()); // 通話と同じくコーデックを登録する
		// The first codec registered for MediaVideo.videoFormat is created by class name.
		String name = (String) PlugInManager.getPlugInList(null, MediaVideo.videoFormat, PlugInManager.CODEC).get(0);
		Codec codec = (Codec) Class.forName(name).getDeclaredConstructor().newInstance();
		// 32-bit RGB held in an int array with masks 0xFF0000, 0xFF00 and 0xFF, one int for each
		// of the 320 × 240 = 76800 pixels.
		RGBFormat rgb = new RGBFormat(new Dimension(320, 240), 320 * 240, Format.intArray, 15f, 32, 0xFF0000, 0xFF00, 0xFF);
		codec.setInputFormat(rgb);
		codec.setOutputFormat(codec.getSupportedOutputFormats(rgb)[0]);
		codec.open();
		// A fixed seed gives the same noise on every run, and noise compresses poorly, so the
		// frame needs several packets.
		int[] noise = new Random(1).ints(320 * 240).toArray(); // 何パケットにもなる画像
		Buffer in = new Buffer();
		in.setFormat(rgb);
		in.setData(noise);
		in.setLength(noise.length);
		// 送信待ちのパケットが次のパケットで書き換えられないこと（RFC 2435 のフラグメントオフセット）
		List<Integer> offsets = new ArrayList<Integer>();
		List<byte[]> packets = new ArrayList<byte[]>();
		int ret;
		// process is called again while it reports INPUT_BUFFER_NOT_CONSUMED, and each call writes
		// one packet into a new Buffer.
		do {
			Buffer out = new Buffer();
			ret = codec.process(in, out);
			byte[] p = (byte[]) out.getData();
			packets.add(p);
			// Bytes 1 to 3, read big-endian, form the 24-bit fragment offset; for example, 0x00
			// 0x05 0xB4 gives 1460.
			offsets.add((p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | p[3] & 0xFF);
		} while ((ret & Codec.INPUT_BUFFER_NOT_CONSUMED) != 0);
		// More than two packets are required, so that several fragments are checked.
		assertTrue(packets.size() > 2);
		// Offsets are read again once all packets exist, so any packet array rewritten by a later
		// process call no longer matches its recorded offset.
		for (int i = 0; i < packets.size(); i++) {
			byte[] p = packets.get(i);
			assertEquals(offsets.get(i), (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | p[3] & 0xFF);
		}
		// The first fragment of a frame starts at offset 0.
		assertEquals(0, (int) offsets.get(0));
	}
}
