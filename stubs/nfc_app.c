/* Stand-in for the NFC card's own native library nfc_app, which is not to be had here: it computes
 * each answer that DeviceUtils reads from the bytes it is given. Built by the pom into target/. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

#define FN(name) Java_com_bralaren_DeviceUtils_##name

static const unsigned char KEY[16] = "nfc_app-stand-in";

static jstring length(JNIEnv *env, int n) {
    char s[16];
    snprintf(s, sizeof s, "%d", n);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL FN(getNames)(JNIEnv *env, jclass c) {
    return (*env)->NewStringUTF(env, "nfc_app");
}

JNIEXPORT jstring JNICALL FN(getFlashBaseInfo)(JNIEnv *env, jclass c, jbyteArray card) {
    unsigned char b[5];
    char s[128];
    if ((*env)->GetArrayLength(env, card) < 5) return (*env)->NewStringUTF(env, "{\"code\":0}");
    (*env)->GetByteArrayRegion(env, card, 0, 5, (jbyte *) b);
    snprintf(s, sizeof s, "{\"code\":1,\"cardStatus\":%d,\"cardVersion\":%d,\"dataSize\":%d,\"keyMode\":%d}",
             b[0], b[1], b[2] << 8 | b[3], b[4]);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL FN(setFlashBaseInfo)(JNIEnv *env, jclass c, jbyteArray card, jstring state) {
    const char *s = (*env)->GetStringUTFChars(env, state, NULL);
    char *end;
    long v = strtol(s, &end, 10);
    int ok = *s >= '0' && *s <= '9' && *end == 0 && v <= 255 && (*env)->GetArrayLength(env, card) > 0;
    (*env)->ReleaseStringUTFChars(env, state, s);
    if (!ok) return (*env)->NewStringUTF(env, "{\"code\":0}");
    jbyte b = (jbyte) v;
    (*env)->SetByteArrayRegion(env, card, 0, 1, &b);
    return (*env)->NewStringUTF(env, "{\"code\":1}");
}

JNIEXPORT jstring JNICALL FN(aesDecryp)(JNIEnv *env, jclass c, jbyteArray data) {
    int n = (*env)->GetArrayLength(env, data) / 16 * 16, out;
    jbyte *d = (*env)->GetByteArrayElements(env, data, NULL);
    EVP_CIPHER_CTX *ctx = EVP_CIPHER_CTX_new();
    EVP_DecryptInit_ex(ctx, EVP_aes_128_ecb(), NULL, KEY, NULL);
    EVP_CIPHER_CTX_set_padding(ctx, 0);
    EVP_DecryptUpdate(ctx, (unsigned char *) d, &out, (unsigned char *) d, n);
    EVP_CIPHER_CTX_free(ctx);
    (*env)->ReleaseByteArrayElements(env, data, d, 0);
    return NULL;
}

/* run-length pairs (count, value) */
JNIEXPORT jstring JNICALL FN(Encode)(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out) {
    int n = (*env)->GetArrayLength(env, in), max = (*env)->GetArrayLength(env, out), o = 0;
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL), *r = (*env)->GetByteArrayElements(env, out, NULL);
    for (int p = 0; p < n && o + 2 <= max;) {
        int run = 1;
        while (p + run < n && run < 255 && i[p + run] == i[p]) run++;
        r[o++] = (jbyte) run;
        r[o++] = i[p];
        p += run;
    }
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, r, 0);
    return length(env, o);
}

JNIEXPORT jstring JNICALL FN(Decode)(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out) {
    int n = (*env)->GetArrayLength(env, in), max = (*env)->GetArrayLength(env, out), o = 0;
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL), *r = (*env)->GetByteArrayElements(env, out, NULL);
    for (int p = 0; p + 1 < n; p += 2)
        for (int k = 0; k < (unsigned char) i[p] && o < max; k++) r[o++] = i[p + 1];
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, out, r, 0);
    return length(env, o);
}

/* the pixel array of a BMP file, from the offset in its header */
JNIEXPORT jstring JNICALL FN(bmp2hex)(JNIEnv *env, jclass c, jbyteArray in, jbyteArray out) {
    int n = (*env)->GetArrayLength(env, in), max = (*env)->GetArrayLength(env, out);
    unsigned char h[14];
    if (n < 14) return length(env, 0);
    (*env)->GetByteArrayRegion(env, in, 0, 14, (jbyte *) h);
    long off = h[10] | h[11] << 8 | h[12] << 16 | (long) h[13] << 24;
    if (h[0] != 'B' || h[1] != 'M' || off > n) return length(env, 0);
    int size = n - off < max ? n - off : max;
    jbyte *i = (*env)->GetByteArrayElements(env, in, NULL);
    (*env)->SetByteArrayRegion(env, out, 0, size, i + off);
    (*env)->ReleaseByteArrayElements(env, in, i, JNI_ABORT);
    return length(env, size);
}

JNIEXPORT jstring JNICALL FN(getHistoryInfo)(JNIEnv *env, jclass c, jbyteArray history, jstring password) {
    if ((*env)->GetStringUTFLength(env, password) == 0) return (*env)->NewStringUTF(env, "{\"code\":0}");
    int n = (*env)->GetArrayLength(env, history), o;
    jbyte *h = (*env)->GetByteArrayElements(env, history, NULL);
    char *s = malloc(n * 4 + 32);
    o = sprintf(s, "{\"code\":1,\"history\":[");
    for (int p = 0; p < n; p++) o += sprintf(s + o, p ? ",%d" : "%d", (unsigned char) h[p]);
    strcpy(s + o, "]}");
    (*env)->ReleaseByteArrayElements(env, history, h, JNI_ABORT);
    jstring r = (*env)->NewStringUTF(env, s);
    free(s);
    return r;
}
