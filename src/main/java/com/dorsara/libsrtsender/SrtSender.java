/*
 * Java binding to native SRT and RIST sender libraries, loaded once when the class initialises.
 * Each connection is addressed by an integer id: the caller registers it with its settings,
 * connects, then sends PAT/PMT and audio/video frames through native calls. Incoming video and
 * audio are passed to the listener stored for that id. The listener map is shared across threads.
 */
package com.dorsara.libsrtsender;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SrtSender {
	/**
	 * A concurrent map lets listeners be added and removed while frames are being dispatched,
	 * without locking; a second put for the same id replaces the earlier listener.
	 */
	private final Map<Integer, SrtListener> listeners = new ConcurrentHashMap<>();


	static final public int SRT_ERROR = -1;

	/**
	 * Ticks per second for timestamps, as in MPEG-TS; one second of media is 90000 ticks.
	 */
	public static final int TIMESCALE = 90000; // 90 kHz
	public static final int STREAMER = 1, PLAYER = 2;
	/* Codec types */
	static final public int AVC_CODEC_TYPE = 0x1B;
	/**
	 * These are MPEG-TS stream_type codes: 0x1B is H.264, 0x24 is HEVC, 0x0F is AAC in ADTS, and
	 * 0x03 and 0x04 are MPEG-1 and MPEG-2 audio.
	 */
	static final public int HEVC_CODEC_TYPE = 0x24;

	static final public int AAC_ADTS_CODEC_TYPE = 0x0F;
	static final public int MPEG13_AUDIO_CODEC_TYPE = 0x03;
	static final public int MPEG23_AUDIO_CODEC_TYPE = 0x04;

	public static final int VIDEO = 0;
	public static final int AUDIO = 1;

	public static final int AVC = 0;
	public static final int VPS = 1;
	public static final int SPS = 2;
	public static final int PPS = 3;
	public static final int AAC = 4;

	static final public int UNKNOWN_FAIL = 0;
	static final public int AUTH_FAIL = 1;
	static final public int HANDSHAKE_FAIL = 2;
	static final public int CONNECTION_FAIL = 3;

	static {
		// Dependency libraries are loaded before srtsender, which comes last.
		System.loadLibrary("c++_shared");
		System.loadLibrary("srt");
		System.loadLibrary("rist");
		System.loadLibrary("srtsender");
	}

	/* Call to init SRT */
	public synchronized native int srtStartup();

	/* Call to clean SRT */
	public synchronized native int srtCleanup();

	public synchronized native void register(int id, int role, boolean secure, String passphrase, int pbkeylen, int latency, int maxbw, String stream_id, int encryption_padding);

	/**
	 * Same as the full overload with encryption_padding set to 0.
	 */
	public void register(int id, int role, boolean secure, String passphrase, int pbkeylen, int latency, int maxbw, String stream_id) {
		register(id, role, secure, passphrase, pbkeylen, latency, maxbw, stream_id, 0);
	}

	public synchronized native void ristRegister(int id, int profile);

	public synchronized native void unregister(int id);

	public native int srtClose(int id);

	public native int srtConnect(int id, int socket, String host, int port, final int[] reject_reason);

	/**
	 * Passes 0 as the socket argument.
	 */
	public int srtConnect(int id, String host, int port, final int[] reject_reason) {
		return srtConnect(id, 0, host, port, reject_reason);
	}

	public native int ristConnect(int id, String local_address, int port);

	public native int sendPatPmt(int id, int pcr_pid, int audio_pid, final int[] reject_reason);

	public native int sendVideoFrame(int id, int codec_type, byte[] nal_unit, long pts, int time_unit, byte[] decbytes, boolean key_frame, final int[] reject_reason);

	public native int sendAacFrame(int id, int profile, int sampling_frequency_index, int channel_conf, long pts, int time_unit, byte[] decbytes, boolean java_way, final int[] reject_reason);

	public native int pktSndDrop(int id);

	public native long pktSent(int id);

	public native void srtBstats(int id);

	public native int receive(int id, int object_type, final int[] reject_reason);

	public native void getActualIds(int id, final int[] video, final int[] audio);

	public native byte[] getConfigRecord(int id, int conf_type);

	public void addListener(int id, SrtListener listener) {
		listeners.put(id, listener);
	}

	public void removeListener(int id) {
		listeners.remove(id);
	}

	/**
	 * If no listener is stored for the id, the frame is dropped silently.
	 */
	public void processVideoMessage(int id, byte[] nal, long pts, long dts, boolean key_frame){
		SrtListener listener = listeners.get(id);
		if (listener != null)
			listener.processVideoMessage(nal, pts, dts, key_frame);
	}

	public void processAudioMessage(int id, byte[] raw, long pts){
		SrtListener listener = listeners.get(id);
		if (listener != null)
			listener.processAudioMessage(raw, pts);
	}

	public interface SrtListener {
		void processVideoMessage(byte[] nal_unit, long pts, long dts, boolean key_frame);

		void processAudioMessage(byte[] aac_frame, long pts);
	}
}
