#include <jni.h>
#include <stdlib.h>
#include <opus/opus.h>

/* One Opus frame holds at most 120 ms: 5760 samples per channel at 48 kHz. */
#define MAX_FRAME_SIZE 5760
#define MAX_DECODERS 256

/* The ids handed to Java are slot + 1: small positive numbers that survive a JavaScript double. */
static struct {
  OpusDecoder *decoder;
  int channels;
} decoders[MAX_DECODERS];

static int slot_of(jlong decoderId) {
  return decoderId > 0 && decoderId <= MAX_DECODERS && decoders[decoderId - 1].decoder ? (int) decoderId - 1 : -1;
}

/* Decodes into interleaved 16-bit PCM bytes; null when libopus answers an error. */
static jbyteArray decode(JNIEnv *env, jlong decoderId, const unsigned char *data, opus_int32 length, int frameSize) {
  const int slot = slot_of(decoderId);
  if (slot < 0 || frameSize <= 0) {
    return NULL;
  }
  const int channels = decoders[slot].channels;
  opus_int16 *pcm = malloc(sizeof(opus_int16) * channels * frameSize);
  if (pcm == NULL) {
    return NULL;
  }
  const int samples = opus_decode(decoders[slot].decoder, data, length, pcm, frameSize, 0);
  jbyteArray result = NULL;
  if (samples > 0) {
    const jsize bytes = samples * channels * (jsize) sizeof(opus_int16);
    result = (*env)->NewByteArray(env, bytes);
    if (result != NULL) {
      (*env)->SetByteArrayRegion(env, result, 0, bytes, (const jbyte *) pcm);
    }
  }
  free(pcm);
  return result;
}

JNIEXPORT jlong JNICALL
Java_com_cylalin_CylaLinModule_nativeCreateDecoder(JNIEnv *env, jclass type, jint sampleRate, jint channels) {
  for (int slot = 0; slot < MAX_DECODERS; ++slot) {
    if (decoders[slot].decoder == NULL) {
      int error = OPUS_OK;
      OpusDecoder *decoder = opus_decoder_create(sampleRate, channels, &error);
      if (error != OPUS_OK || decoder == NULL) {
        return 0;
      }
      decoders[slot].decoder = decoder;
      decoders[slot].channels = channels;
      return slot + 1;
    }
  }
  return 0;
}

JNIEXPORT jbyteArray JNICALL
Java_com_cylalin_CylaLinModule_nativeDecodePacket(JNIEnv *env, jclass type, jbyteArray packet, jlong decoderId) {
  const jsize length = (*env)->GetArrayLength(env, packet);
  jbyte *data = (*env)->GetByteArrayElements(env, packet, NULL);
  if (data == NULL) {
    return NULL;
  }
  jbyteArray result = decode(env, decoderId, (const unsigned char *) data, length, MAX_FRAME_SIZE);
  (*env)->ReleaseByteArrayElements(env, packet, data, JNI_ABORT);
  return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_cylalin_CylaLinModule_nativeDecodeLoss(JNIEnv *env, jclass type, jint frameSize, jlong decoderId) {
  return decode(env, decoderId, NULL, 0, frameSize);
}

JNIEXPORT void JNICALL
Java_com_cylalin_CylaLinModule_nativeDestroyDecoder(JNIEnv *env, jclass type, jlong decoderId) {
  const int slot = slot_of(decoderId);
  if (slot >= 0) {
    opus_decoder_destroy(decoders[slot].decoder);
    decoders[slot].decoder = NULL;
  }
}
