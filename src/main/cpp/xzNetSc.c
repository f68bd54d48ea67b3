/*
 * xzNetSc: the native library behind com.dortefen.xxzl.security.jni.DllAgent, in C over JNI and
 * OpenSSL's libcrypto. It encrypts the SDK server's bodies with the bootstrap key K0, holds the
 * domain config and the keys of versions 1 to 3 that the server hands out (saved, as received, in
 * the app's files dir), and encrypts, decrypts, signs and verifies with those keys.
 * The formats are those of PROTOCOL.md, which the server replacement in stubs/ shares.
 */
#include <jni.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/rand.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) Java_com_dortefen_xxzl_security_jni_DllAgent_##name
#define KEY_LEN 32
#define VERSIONS 3

static const unsigned char K0[16] = "YOUR_AES_KEY_16B";
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char files_dir[4096];
static char *domain_cfg;
static unsigned char keys[VERSIONS][KEY_LEN];
static int has_key[VERSIONS];

/* AES-CBC with the key's first 16 bytes as IV; out needs in_len + 16 bytes. Returns the length or -1. */
static int aes_cbc(int enc, const unsigned char *key, int key_len, const unsigned char *in, int in_len,
                   unsigned char *out) {
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int n = 0, m = 0;
    int ok = c && EVP_CipherInit_ex(c, key_len == 16 ? EVP_aes_128_cbc() : EVP_aes_256_cbc(), NULL, key, key, enc)
             && EVP_CipherUpdate(c, out, &n, in, in_len) && EVP_CipherFinal_ex(c, out + n, &m);
    EVP_CIPHER_CTX_free(c);
    return ok ? n + m : -1;
}

/* Padded standard Base64; out needs len * 3 / 4 + 3 bytes. Returns the length or -1. */
static int b64_decode(const unsigned char *in, int len, unsigned char *out) {
    if (len % 4) return -1;
    int n = EVP_DecodeBlock(out, in, len);
    if (n < 0) return -1;
    if (len > 0 && in[len - 1] == '=') n--;
    if (len > 1 && in[len - 2] == '=') n--;
    return n;
}

/* A copy of the Java array with a NUL after it, or NULL for a null array. */
static unsigned char *from_java(JNIEnv *env, jbyteArray a, int *len) {
    if (a == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, a);
    unsigned char *buf = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) buf);
    buf[*len] = 0;
    return buf;
}

/* A new Java array of buf's first len bytes; an empty one when len < 0. */
static jbyteArray to_java(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len < 0 ? 0 : len);
    if (a != NULL && len > 0) (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) buf);
    return a;
}

/* Base64 of [tag] + body as a Java array. */
static jbyteArray tagged_text(JNIEnv *env, unsigned char *raw, int body_len) {
    if (body_len < 0) return to_java(env, NULL, 0);
    unsigned char *text = malloc(4 * ((body_len + 3) / 3) + 1);
    jbyteArray a = to_java(env, text, EVP_EncodeBlock(text, raw, body_len + 1));
    free(text);
    return a;
}

/* The held key of a version into key; 0 when it is not held. */
static int get_key(int version, unsigned char *key) {
    int ok = 0;
    pthread_mutex_lock(&lock);
    if (version >= 1 && version <= VERSIONS && has_key[version - 1]) {
        memcpy(key, keys[version - 1], KEY_LEN);
        ok = 1;
    }
    pthread_mutex_unlock(&lock);
    return ok;
}

/* The mac of a signature level into out; -1 for an unknown level. */
static int mac_of(int level, const unsigned char *key, const unsigned char *src, int len, unsigned char *out) {
    const EVP_MD *md = level == 1 ? EVP_sha1() : level == 2 ? EVP_sha256() : level == 3 ? EVP_sha512() : NULL;
    unsigned int n = 0;
    return md && HMAC(md, key, KEY_LEN, src, len, out, &n) ? (int) n : -1;
}

/* Base64 text of AES-128-CBC(K0) to a NUL-terminated plaintext, or NULL. */
static char *k0_decrypt(const char *text) {
    int len = strlen(text);
    unsigned char *raw = malloc(len * 3 / 4 + 3);
    char *plain = malloc(len * 3 / 4 + 20);
    int n = b64_decode((const unsigned char *) text, len, raw);
    n = n < 0 ? -1 : aes_cbc(0, K0, 16, raw, n, (unsigned char *) plain);
    free(raw);
    if (n < 0) {
        free(plain);
        return NULL;
    }
    plain[n] = 0;
    return plain;
}

static void save_file(const char *name, const char *text) {
    char path[4200];
    snprintf(path, sizeof path, "%s/%s", files_dir, name);
    FILE *f = files_dir[0] ? fopen(path, "w") : NULL;
    if (f != NULL) {
        fputs(text, f);
        fclose(f);
    }
}

static int hex_value(char c) {
    return c >= '0' && c <= '9' ? c - '0' : c >= 'a' && c <= 'f' ? c - 'a' + 10 : c >= 'A' && c <= 'F' ? c - 'A' + 10 : -1;
}

/* Reads "v":"<64 hex>" out of the key JSON into key; 0 when it is not there. */
static int parse_key(const char *json, int version, unsigned char *key) {
    char name[8];
    snprintf(name, sizeof name, "\"%d\"", version);
    const char *p = strstr(json, name);
    if (p == NULL) return 0;
    p += strlen(name);
    while (*p == ' ' || *p == ':') p++;
    if (*p++ != '"') return 0;
    for (int i = 0; i < KEY_LEN; i++) {
        int hi = hex_value(p[2 * i]), lo = hi < 0 ? -1 : hex_value(p[2 * i + 1]);
        if (lo < 0) return 0;
        key[i] = (unsigned char) (hi * 16 + lo);
    }
    return p[2 * KEY_LEN] == '"';
}

/* Takes a domain config as the server sends it; 0 when it does not decrypt. */
static int apply_domain(const char *text, int save) {
    char *plain = k0_decrypt(text);
    if (plain == NULL) return 0;
    pthread_mutex_lock(&lock);
    free(domain_cfg);
    domain_cfg = plain;
    if (save) save_file("domain.cfg", text);
    pthread_mutex_unlock(&lock);
    return 1;
}

/* Takes the keys as the server sends them; 0 when they do not decrypt or hold no key. */
static int apply_keys(const char *text, int save) {
    char *plain = k0_decrypt(text);
    unsigned char parsed[VERSIONS][KEY_LEN];
    int found[VERSIONS], any = 0;
    if (plain == NULL) return 0;
    for (int v = 0; v < VERSIONS; v++) any |= found[v] = parse_key(plain, v + 1, parsed[v]);
    free(plain);
    if (!any) return 0;
    pthread_mutex_lock(&lock);
    memcpy(keys, parsed, sizeof keys);
    memcpy(has_key, found, sizeof has_key);
    if (save) save_file("keys.cfg", text);
    pthread_mutex_unlock(&lock);
    return 1;
}

static void load_file(const char *name, int (*apply)(const char *, int)) {
    char path[4200];
    snprintf(path, sizeof path, "%s/%s", files_dir, name);
    FILE *f = fopen(path, "r");
    if (f == NULL) return;
    fseek(f, 0, SEEK_END);
    long len = ftell(f);
    char *text = malloc(len + 1);
    rewind(f);
    text[fread(text, 1, len, f)] = 0;
    fclose(f);
    apply(text, 0);
    free(text);
}

JNIEXPORT void JNICALL FN(nativeInit)(JNIEnv *env, jclass cls, jobject ctx) {
    jobject dir = (*env)->CallObjectMethod(env, ctx, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, ctx),
                                                                         "getFilesDir", "()Ljava/io/File;"));
    if ((*env)->ExceptionCheck(env) || dir == NULL) return;
    jstring path = (*env)->CallObjectMethod(env, dir, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, dir),
                                                                          "getAbsolutePath", "()Ljava/lang/String;"));
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    pthread_mutex_lock(&lock);
    snprintf(files_dir, sizeof files_dir, "%s", p);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, path, p);
    load_file("domain.cfg", apply_domain);
    load_file("keys.cfg", apply_keys);
}

JNIEXPORT jbyteArray JNICALL FN(protectBodys)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray src, jstring url,
                                             jboolean check) {
    int len;
    unsigned char *in = from_java(env, src, &len);
    if (in == NULL) return NULL;
    unsigned char *out = malloc(len + 17);
    RAND_bytes(out, 1);
    out[0] = 20 + out[0] % 10;
    int n = aes_cbc(1, K0, 16, in, len, out + 1);
    jbyteArray a = n < 0 ? NULL : to_java(env, out, n + 1);
    free(in);
    free(out);
    return a;
}

JNIEXPORT void JNICALL FN(saveDomainCfg)(JNIEnv *env, jclass cls, jobject ctx, jstring respBody) {
    if (respBody == NULL) return;
    const char *text = (*env)->GetStringUTFChars(env, respBody, NULL);
    apply_domain(text, 1);
    (*env)->ReleaseStringUTFChars(env, respBody, text);
}

JNIEXPORT jint JNICALL FN(updateCfg)(JNIEnv *env, jclass cls, jobject ctx, jstring base64Data) {
    if (base64Data == NULL) return -1;
    const char *text = (*env)->GetStringUTFChars(env, base64Data, NULL);
    int ok = apply_keys(text, 1);
    (*env)->ReleaseStringUTFChars(env, base64Data, text);
    return ok ? 0 : -1;
}

JNIEXPORT jbyteArray JNICALL FN(protectBodys2)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray src, jint level,
                                              jint version) {
    unsigned char key[KEY_LEN];
    int len, n = -1;
    unsigned char *in = from_java(env, src, &len);
    if (in == NULL || (level != 1 && level != 2) || !get_key(version, key)) {
        free(in);
        return to_java(env, NULL, 0);
    }
    unsigned char *raw = malloc(len + 17);
    raw[0] = (unsigned char) level;
    n = aes_cbc(1, key, level == 1 ? 16 : 32, in, len, raw + 1);
    jbyteArray a = tagged_text(env, raw, n);
    free(in);
    free(raw);
    return a;
}

JNIEXPORT jbyteArray JNICALL FN(parseBody2)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray src, jint version) {
    unsigned char key[KEY_LEN];
    int len, n = -1;
    unsigned char *text = from_java(env, src, &len);
    if (text == NULL || !get_key(version, key)) {
        free(text);
        return to_java(env, NULL, 0);
    }
    unsigned char *raw = malloc(len * 3 / 4 + 3), *out = malloc(len + 16);
    int r = b64_decode(text, len, raw);
    if (r > 1 && (raw[0] == 1 || raw[0] == 2)) n = aes_cbc(0, key, raw[0] == 1 ? 16 : 32, raw + 1, r - 1, out);
    jbyteArray a = to_java(env, out, n);
    free(text);
    free(raw);
    free(out);
    return a;
}

JNIEXPORT jbyteArray JNICALL FN(doSig)(JNIEnv *env, jclass cls, jobject ctx, jint level, jbyteArray src,
                                      jint version) {
    unsigned char key[KEY_LEN], raw[1 + EVP_MAX_MD_SIZE];
    int len, n = -1;
    unsigned char *in = from_java(env, src, &len);
    if (in != NULL && get_key(version, key)) n = mac_of(level, key, in, len, raw + 1);
    raw[0] = (unsigned char) level;
    free(in);
    return tagged_text(env, raw, n);
}

JNIEXPORT jboolean JNICALL FN(checkSign)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray src, jbyteArray sig,
                                        jint version) {
    unsigned char key[KEY_LEN], mac[EVP_MAX_MD_SIZE];
    int len, sig_len, ok = 0;
    unsigned char *in = from_java(env, src, &len), *text = from_java(env, sig, &sig_len);
    if (in != NULL && text != NULL && get_key(version, key)) {
        unsigned char *raw = malloc(sig_len * 3 / 4 + 3);
        int r = b64_decode(text, sig_len, raw);
        int n = r > 1 ? mac_of(raw[0], key, in, len, mac) : -1;
        ok = n > 0 && n == r - 1 && CRYPTO_memcmp(mac, raw + 1, n) == 0;
        free(raw);
    }
    free(in);
    free(text);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL FN(needUpdate)(JNIEnv *env, jclass cls, jobject ctx) {
    pthread_mutex_lock(&lock);
    int any = has_key[0] || has_key[1] || has_key[2];
    pthread_mutex_unlock(&lock);
    return any ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT jstring JNICALL FN(loadCerCfg)(JNIEnv *env, jclass cls, jobject ctx, jbyteArray cerBytes) {
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, domain_cfg != NULL ? domain_cfg : "[]");
    pthread_mutex_unlock(&lock);
    return s;
}
