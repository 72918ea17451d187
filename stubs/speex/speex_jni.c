/* JNI stand-in for the app's native speex library (com.dordador.speexwrapper.Speex), written over Debian's libspeex and libogg. */

/*
 * encodeFile: 8 kHz mono 16-bit little-endian PCM (what RecordCapturer records and RecordEncoder
 * writes to *.pcm) -> Ogg Speex narrowband (*.spx, served as audio/ogg).
 * decodeFile: Ogg Speex -> the same PCM (what RecordPlayer feeds to AudioTrack).
 * Both return 1 on success and 0 on failure, as RecordEncoder and RecordPlayer expect.
 */

#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ogg/ogg.h>
#include <speex/speex.h>
#include <speex/speex_header.h>

#define QUALITY 8
#define MAX_FRAME 640

static int write_pages(ogg_stream_state *os, FILE *out, int flush)
{
    ogg_page og;
    while (flush ? ogg_stream_flush(os, &og) : ogg_stream_pageout(os, &og)) {
        if (fwrite(og.header, 1, og.header_len, out) != (size_t)og.header_len
                || fwrite(og.body, 1, og.body_len, out) != (size_t)og.body_len)
            return 0;
    }
    return 1;
}

/* samples between input and decoded output: encoder lookahead plus decoder delay */
static int codec_delay(const SpeexMode *mode)
{
    int enc_lookahead, dec_lookahead;
    void *enc = speex_encoder_init(mode);
    void *dec = speex_decoder_init(mode);
    speex_encoder_ctl(enc, SPEEX_GET_LOOKAHEAD, &enc_lookahead);
    speex_decoder_ctl(dec, SPEEX_GET_LOOKAHEAD, &dec_lookahead);
    speex_encoder_destroy(enc);
    speex_decoder_destroy(dec);
    return enc_lookahead + dec_lookahead;
}

static void put_le32(unsigned char *p, int v)
{
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

static int encode(const char *src, const char *dst)
{
    FILE *in = fopen(src, "rb");
    if (!in)
        return 0;
    FILE *out = fopen(dst, "wb");
    if (!out) {
        fclose(in);
        return 0;
    }

    fseek(in, 0, SEEK_END);
    long total = ftell(in) / 2;
    fseek(in, 0, SEEK_SET);

    const SpeexMode *mode = speex_lib_get_mode(SPEEX_MODEID_NB);
    void *st = speex_encoder_init(mode);
    int quality = QUALITY, frame_size, lookahead, delay = codec_delay(mode);
    speex_encoder_ctl(st, SPEEX_SET_QUALITY, &quality);
    speex_encoder_ctl(st, SPEEX_GET_FRAME_SIZE, &frame_size);
    speex_encoder_ctl(st, SPEEX_GET_LOOKAHEAD, &lookahead);

    ogg_stream_state os;
    ogg_stream_init(&os, 1);
    ogg_packet op;
    int ok = 1;

    /* header packet, on its own page */
    SpeexHeader header;
    int header_size;
    speex_init_header(&header, 8000, 1, mode);
    header.frames_per_packet = 1;
    char *header_packet = speex_header_to_packet(&header, &header_size);
    op.packet = (unsigned char *)header_packet;
    op.bytes = header_size;
    op.b_o_s = 1;
    op.e_o_s = 0;
    op.granulepos = 0;
    op.packetno = 0;
    ogg_stream_packetin(&os, &op);
    speex_header_free(header_packet);
    ok = ok && write_pages(&os, out, 1);

    /* comment packet: vendor string and no comments */
    const char *vendor = "Encoded with Speex";
    speex_lib_ctl(SPEEX_LIB_GET_VERSION_STRING, &vendor);
    int vendor_len = strlen(vendor);
    unsigned char comments[8 + 64];
    if (vendor_len > 64)
        vendor_len = 64;
    put_le32(comments, vendor_len);
    memcpy(comments + 4, vendor, vendor_len);
    put_le32(comments + 4 + vendor_len, 0);
    op.packet = comments;
    op.bytes = 8 + vendor_len;
    op.b_o_s = 0;
    op.e_o_s = 0;
    op.granulepos = 0;
    op.packetno = 1;
    ogg_stream_packetin(&os, &op);
    ok = ok && write_pages(&os, out, 1);

    /* audio: one frame per packet; zero frames past the end flush the codec delay */
    SpeexBits bits;
    speex_bits_init(&bits);
    unsigned char raw[MAX_FRAME * 2];
    spx_int16_t pcm[MAX_FRAME];
    char cbits[2000];
    long id = 0;
    while (ok && id * frame_size < total + delay) {
        size_t got = fread(raw, 2, frame_size, in);
        int i;
        for (i = 0; i < frame_size; i++)
            pcm[i] = i < (int)got ? (spx_int16_t)(raw[2 * i] | (raw[2 * i + 1] << 8)) : 0;
        speex_bits_reset(&bits);
        speex_encode_int(st, pcm, &bits);
        int nbytes = speex_bits_write(&bits, cbits, sizeof(cbits));
        id++;
        op.packet = (unsigned char *)cbits;
        op.bytes = nbytes;
        op.b_o_s = 0;
        op.e_o_s = id * frame_size >= total + delay;
        op.granulepos = id * frame_size - lookahead;
        if (op.granulepos > total)
            op.granulepos = total;
        op.packetno = 1 + id;
        ogg_stream_packetin(&os, &op);
        ok = write_pages(&os, out, 0);
    }
    ok = ok && write_pages(&os, out, 1);

    speex_bits_destroy(&bits);
    speex_encoder_destroy(st);
    ogg_stream_clear(&os);
    fclose(in);
    if (fclose(out) != 0)
        ok = 0;
    return ok;
}

static int decode(const char *src, const char *dst)
{
    FILE *in = fopen(src, "rb");
    if (!in)
        return 0;
    FILE *out = fopen(dst, "wb");
    if (!out) {
        fclose(in);
        return 0;
    }

    ogg_sync_state oy;
    ogg_stream_state os;
    ogg_page og;
    ogg_packet op;
    ogg_sync_init(&oy);
    int stream_init = 0, ok = 1, done = 0;
    long packet_count = 0, position = 0;
    void *st = NULL;
    int frame_size = 0, frames_per_packet = 1, delay = 0, extra_headers = 0;
    SpeexBits bits;
    speex_bits_init(&bits);
    spx_int16_t pcm[MAX_FRAME];
    unsigned char raw[MAX_FRAME * 2];

    while (ok && !done) {
        char *buffer = ogg_sync_buffer(&oy, 4096);
        size_t nb_read = fread(buffer, 1, 4096, in);
        ogg_sync_wrote(&oy, nb_read);
        while (ok && !done && ogg_sync_pageout(&oy, &og) == 1) {
            if (!stream_init) {
                ogg_stream_init(&os, ogg_page_serialno(&og));
                stream_init = 1;
            }
            if (ogg_page_serialno(&og) != os.serialno)
                continue;
            ogg_stream_pagein(&os, &og);
            while (ok && !done && ogg_stream_packetout(&os, &op) == 1) {
                if (packet_count == 0) {
                    SpeexHeader *header = speex_packet_to_header((char *)op.packet, op.bytes);
                    if (!header || header->mode < 0 || header->mode >= SPEEX_NB_MODES) {
                        ok = 0;
                    } else {
                        st = speex_decoder_init(speex_lib_get_mode(header->mode));
                        int enh = 1;
                        speex_decoder_ctl(st, SPEEX_SET_ENH, &enh);
                        speex_decoder_ctl(st, SPEEX_GET_FRAME_SIZE, &frame_size);
                        delay = codec_delay(speex_lib_get_mode(header->mode));
                        if (header->frames_per_packet > 0)
                            frames_per_packet = header->frames_per_packet;
                        extra_headers = header->extra_headers;
                        if (frame_size > MAX_FRAME)
                            ok = 0;
                    }
                    if (header)
                        speex_header_free(header);
                } else if (packet_count > 1 + extra_headers) {
                    /* with a granule position on the last packet, output stops at that sample */
                    long limit = (op.e_o_s && op.granulepos >= 0) ? (long)op.granulepos : -1;
                    speex_bits_read_from(&bits, (char *)op.packet, op.bytes);
                    int j;
                    for (j = 0; j < frames_per_packet && ok && !done; j++) {
                        int ret = speex_decode_int(st, &bits, pcm);
                        if (ret == -1)
                            break;
                        if (ret == -2 || speex_bits_remaining(&bits) < 0) {
                            ok = 0;
                            break;
                        }
                        /* the first delay samples come before the recorded audio */
                        int i, n = 0;
                        for (i = 0; i < frame_size; i++, position++) {
                            long t = position - delay;
                            if (t < 0)
                                continue;
                            if (limit >= 0 && t >= limit) {
                                done = 1;
                                break;
                            }
                            raw[2 * n] = pcm[i] & 0xff;
                            raw[2 * n + 1] = (pcm[i] >> 8) & 0xff;
                            n++;
                        }
                        if (n > 0 && fwrite(raw, 2, n, out) != (size_t)n)
                            ok = 0;
                    }
                }
                packet_count++;
                if (op.e_o_s)
                    done = 1;
            }
        }
        if (nb_read == 0)
            break;
    }
    if (packet_count == 0)
        ok = 0;

    if (st)
        speex_decoder_destroy(st);
    speex_bits_destroy(&bits);
    if (stream_init)
        ogg_stream_clear(&os);
    ogg_sync_clear(&oy);
    fclose(in);
    if (fclose(out) != 0)
        ok = 0;
    return ok;
}

JNIEXPORT jint JNICALL Java_com_dordador_speexwrapper_Speex_encodeFile(JNIEnv *env, jobject self,
        jstring srcFile, jstring desFile)
{
    const char *src = (*env)->GetStringUTFChars(env, srcFile, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, desFile, NULL);
    int result = encode(src, dst);
    (*env)->ReleaseStringUTFChars(env, srcFile, src);
    (*env)->ReleaseStringUTFChars(env, desFile, dst);
    return result;
}

JNIEXPORT jint JNICALL Java_com_dordador_speexwrapper_Speex_decodeFile(JNIEnv *env, jobject self,
        jstring srcFile, jstring desFile)
{
    const char *src = (*env)->GetStringUTFChars(env, srcFile, NULL);
    const char *dst = (*env)->GetStringUTFChars(env, desFile, NULL);
    int result = decode(src, dst);
    (*env)->ReleaseStringUTFChars(env, srcFile, src);
    (*env)->ReleaseStringUTFChars(env, desFile, dst);
    return result;
}
