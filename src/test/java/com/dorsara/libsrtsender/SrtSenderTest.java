/*
 * Exercises SrtSender end to end against external tools: an ffprobe process listening for SRT, and
 * a ristreceiver process that relays RIST to a local UDP socket. Each streaming test registers an
 * id, connects it, then pushes the same tables and frames through send. The failure test needs
 * nothing listening on port 9001.
 */
package com.dorsara.libsrtsender;

import static org.junit.Assert.*;

import java.net.*;
import org.junit.Test;

public class SrtSenderTest {
	final SrtSender sender = new SrtSender();
	/**
	 * Single-slot out parameter: sender methods write a failure code into reason[0], as
	 * connectFailsWithNoListener checks.
	 */
	final int[] reason = new int[1];

	/**
	 * Sends tables, then one video and one AAC frame, each expecting a zero return; the id must
	 * already be connected.
	 */
	void send(int id) {
		assertEquals(0, sender.sendPatPmt(id, 256, 257, reason));
		assertEquals(0, sender.sendVideoFrame(id, SrtSender.AVC_CODEC_TYPE, new byte[] {0, 0, 0, 1, 0x65}, 1000, 1000, new byte[3000], true, reason));
		assertEquals(0, sender.sendAacFrame(id, 2, 4, 2, 1020, 1000, new byte[100], true, reason));
	}

	@Test
	public void streamsToFfprobe() throws Exception {
		// ffprobe is started first so its SRT listener, with the same passphrase, can accept
		// srtConnect.
		Process ffprobe = new ProcessBuilder("ffprobe", "-v", "quiet", "-show_entries", "packet=pts,size", "-of", "csv", "srt://127.0.0.1:9000?mode=listener&passphrase=passphrase").start();
		sender.srtStartup();
		sender.register(1, SrtSender.STREAMER, true, "passphrase", 16, 120, 0, null);
		assertEquals(0, sender.srtConnect(1, "127.0.0.1", 9000, reason));
		send(1);
		Thread.sleep(500);
		sender.srtBstats(1);
		assertEquals(4, sender.pktSent(1));
		sender.srtClose(1);
		// readAllBytes blocks until ffprobe ends after srtClose; pts 91800 and 90000 are the 1020
		// and 1000 timestamps times 90, the MPEG-TS 90 kHz clock.
		assertEquals("packet,91800,107,side_data,\n\npacket,90000,3005\n", new String(ffprobe.getInputStream().readAllBytes()));
	}

	@Test
	public void connectFailsWithNoListener() {
		sender.register(2, SrtSender.STREAMER, false, null, 0, 120, 0, null);
		assertEquals(SrtSender.SRT_ERROR, sender.srtConnect(2, "127.0.0.1", 9001, reason));
		assertEquals(SrtSender.CONNECTION_FAIL, reason[0]);
	}

	@Test(timeout = 9000)
	public void streamsOverRist() throws Exception {
		Process rist = new ProcessBuilder("ristreceiver", "-i", "rist://@127.0.0.1:9010", "-o", "udp://127.0.0.1:9012").start();
		// Pause so ristreceiver can bind before packets arrive.
		Thread.sleep(500);
		// Created unbound so SO_REUSEADDR can be set before bind, which the option requires.
		DatagramSocket udp = new DatagramSocket(null);
		udp.setReuseAddress(true);
		udp.bind(new InetSocketAddress("127.0.0.1", 9012));
		sender.ristRegister(3, 1);
		assertEquals(0, sender.ristConnect(3, "127.0.0.1", 9010));
		send(3);
		// A 3-byte buffer keeps only the first three bytes of the datagram and drops the rest.
		DatagramPacket p = new DatagramPacket(new byte[3], 3);
		udp.receive(p);
		assertArrayEquals(new byte[] {0x47, 0x40, 0}, p.getData());
		rist.destroy();
	}
}
