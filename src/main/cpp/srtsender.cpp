#include <jni.h>
#include <netdb.h>
#include <srt/srt.h>
#include <librist/librist.h>
#include <map>
#include <string>

#define F(type, name, ...) extern "C" JNIEXPORT type JNICALL Java_com_dorsara_libsrtsender_SrtSender_##name(JNIEnv *e, jobject, ##__VA_ARGS__)
typedef std::string B;
enum { UNKNOWN_FAIL, AUTH_FAIL, HANDSHAKE_FAIL, CONNECTION_FAIL };

namespace {
struct State {
	SRTSOCKET s;
	int size, pcr, audio;
	bool tables;
	std::map<int, int> cc;
	B out;
	SRT_TRACEBSTATS stats;
	rist_ctx *rist;
};
std::map<int, State> states;

std::string str(JNIEnv *e, jstring s) {
	const char *c = e->GetStringUTFChars(s, 0);
	std::string r(c);
	e->ReleaseStringUTFChars(s, c);
	return r;
}

B bytes(JNIEnv *e, jbyteArray a) {
	B b(a ? e->GetArrayLength(a) : 0, 0);
	if (a) e->GetByteArrayRegion(a, 0, b.size(), (jbyte *)&b[0]);
	return b;
}

jint fail(JNIEnv *e, jintArray reject_reason, jint reason) {
	e->SetIntArrayRegion(reject_reason, 0, 1, &reason);
	return SRT_ERROR;
}

void ts(State &s, int pid, const B &p, B a = {}) {
	for (size_t i = 0, n; i < p.size(); i += n, a.clear()) {
		if (p.size() - i < 184 - a.size()) {
			if (a.empty()) a = {0, 0};
			a.resize(184 - p.size() + i, 0xFF);
		}
		n = 184 - a.size();
		if (a.size()) a[0] = a.size() - 1;
		s.out += B{0x47, (i ? 0 : 0x40) | pid >> 8, pid, (a.empty() ? 0x10 : 0x30) | s.cc[pid]++ & 15} + a + p.substr(i, n);
	}
}

void section(State &s, int pid, B b) {
	uint32_t c = ~0u;
	for (size_t i = 1; i < b.size(); i++) {
		c ^= (uint8_t)b[i] << 24;
		for (int k = 0; k < 8; k++) c = c << 1 ^ (c >> 31) * 0x04C11DB7;
	}
	ts(s, pid, b + B{c >> 24, c >> 16, c >> 8, c});
}

jint pes(JNIEnv *e, State &s, int pid, int stream_id, int64_t t, const B &p, int flags, jintArray reject_reason) {
	int n = flags ? 0 : p.size() + 8;
	B b = {0, 0, 1, stream_id, n >> 8, n, 0x80, 0x80, 5, 0x21 | t >> 29 & 14, t >> 22, t >> 14 | 1, t >> 7, t << 1 | 1};
	ts(s, pid, b + p, flags ? B{0, flags, t >> 25, t >> 17, t >> 9, t >> 1, t << 7 | 0x7E, 0} : B{});
	B o = std::move(s.out);
	for (size_t i = 0; i < o.size(); i += s.size) {
		rist_data_block d = {&o[i], std::min<size_t>(s.size, o.size() - i)};
		if ((s.rist ? rist_sender_data_write(s.rist, &d) : srt_sendmsg2(s.s, &o[i], d.payload_len, 0)) < 0) return fail(e, reject_reason, CONNECTION_FAIL);
	}
	return 0;
}
}

F(jint, srtStartup) { return srt_startup(); }

F(jint, srtCleanup) { return srt_cleanup(); }

F(void, register, jint id, jint role, jboolean secure, jstring passphrase, jint pbkeylen, jint latency, jint maxbw, jstring stream_id, jint encryption_padding) {
	State &s = states[id] = {srt_create_socket(), (1316 - encryption_padding) / 188 * 188};
	int64_t bw = maxbw;
	if (role == 1) srt_setsockflag(s.s, SRTO_SENDER, &role, 4);
	srt_setsockflag(s.s, SRTO_LATENCY, &latency, 4);
	srt_setsockflag(s.s, SRTO_PAYLOADSIZE, &s.size, 4);
	if (maxbw > 0) srt_setsockflag(s.s, SRTO_MAXBW, &bw, 8);
	auto text = [&](SRT_SOCKOPT o, jstring v) { std::string t = str(e, v); srt_setsockflag(s.s, o, t.c_str(), t.size()); };
	if (secure) text(SRTO_PASSPHRASE, passphrase), srt_setsockflag(s.s, SRTO_PBKEYLEN, &pbkeylen, 4);
	if (stream_id) text(SRTO_STREAMID, stream_id);
}

F(void, ristRegister, jint id, jint profile) { rist_sender_create(&(states[id] = {0, 1316}).rist, (rist_profile)profile, 0, 0); }

F(jint, ristConnect, jint id, jstring local_address, jint port) {
	rist_peer_config *c = 0;
	rist_peer *p;
	rist_ctx *r = states[id].rist;
	int f = rist_parse_address2(("rist://" + str(e, local_address) + ":" + std::to_string(port)).c_str(), &c) || rist_peer_create(r, &p, c) || rist_start(r);
	rist_peer_config_free2(&c);
	return f ? SRT_ERROR : 0;
}

F(void, unregister, jint id) { rist_destroy(states[id].rist); states.erase(id); }

F(jint, srtClose, jint id) { return srt_close(states[id].s); }

F(jint, srtConnect, jint id, jint socket, jstring host, jint port, jintArray reject_reason) {
	SRTSOCKET s = states[id].s;
	addrinfo *a;
	if (socket) srt_bind_acquire(s, socket);
	if (!getaddrinfo(str(e, host).c_str(), std::to_string(port).c_str(), 0, &a)) {
		int r = srt_connect(s, a->ai_addr, a->ai_addrlen);
		freeaddrinfo(a);
		if (!r) return 0;
	}
	int r = srt_getrejectreason(s);
	return fail(e, reject_reason, r == SRT_REJ_BADSECRET || r == SRT_REJ_UNSECURE ? AUTH_FAIL : r == SRT_REJ_TIMEOUT ? CONNECTION_FAIL : r == SRT_REJ_UNKNOWN ? UNKNOWN_FAIL : HANDSHAKE_FAIL);
}

F(jint, sendPatPmt, jint id, jint pcr_pid, jint audio_pid, jintArray) {
	State &s = states[id];
	s.pcr = pcr_pid;
	s.audio = audio_pid;
	s.tables = true;
	return 0;
}

F(jint, sendVideoFrame, jint id, jint codec_type, jbyteArray nal_unit, jlong pts, jint time_unit, jbyteArray decbytes, jboolean key_frame, jintArray reject_reason) {
	State &s = states[id];
	int p = s.pcr, a = s.audio;
	if (s.tables) {
		section(s, 0, {0, 0, 0xB0, 13, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0});
		section(s, 0x1000, {0, 2, 0xB0, 23, 0, 1, 0xC1, 0, 0, 0xE0 | p >> 8, p, 0xF0, 0, codec_type, 0xE0 | p >> 8, p, 0xF0, 0, 0x0F, 0xE0 | a >> 8, a, 0xF0, 0});
		s.tables = false;
	}
	return pes(e, s, p, 0xE0, pts * 90000 / time_unit, bytes(e, nal_unit) + bytes(e, decbytes), key_frame ? 0x50 : 0x10, reject_reason);
}

F(jint, sendAacFrame, jint id, jint profile, jint sampling_frequency_index, jint channel_conf, jlong pts, jint time_unit, jbyteArray decbytes, jboolean java_way, jintArray reject_reason) {
	State &s = states[id];
	int n = 7 + e->GetArrayLength(decbytes);
	B b;
	if (java_way) b = {0xFF, 0xF1, (profile - 1) << 6 | sampling_frequency_index << 2 | channel_conf >> 2, channel_conf << 6 | n >> 11, n >> 3, n << 5 | 0x1F, 0xFC};
	return pes(e, s, s.audio, 0xC0, pts * 90000 / time_unit, b + bytes(e, decbytes), 0, reject_reason);
}

F(void, srtBstats, jint id) { srt_bstats(states[id].s, &states[id].stats, 0); }

F(jlong, pktSent, jint id) { return states[id].stats.pktSentTotal; }

F(jint, pktSndDrop, jint id) { return states[id].stats.pktSndDropTotal; }
