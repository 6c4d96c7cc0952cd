/*
 * Stand-in for the native library dwrtmp that com.bokecc.sdk.mobile.push.rtmp.RtmpClient loads
 * (the vendor's RTMP client is not in the tree). It speaks a plain framing to an rtmp:// URL's
 * host and port (1935 when none): on open the line "DWRTMP <path>\n", then for each write one
 * frame of type (1 byte), timestamp and size (4 bytes each, big-endian) and the tag's bytes.
 * Built by the Maven build with gcc; the stand-in server counts what each stream receives.
 */
#include <jni.h>
#include <arpa/inet.h>
#include <netdb.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

typedef struct {
    int fd;
    char peer[64];
} rtmp_conn;

static int send_all(int fd, const void *buf, size_t len) {
    const char *p = buf;
    while (len > 0) {
        ssize_t n = send(fd, p, len, MSG_NOSIGNAL);
        if (n <= 0) return 0;
        p += n;
        len -= (size_t) n;
    }
    return 1;
}

static rtmp_conn *connect_url(const char *url) {
    char host[256], port[16] = "1935";
    const char *rest = strstr(url, "://");
    rest = rest ? rest + 3 : url;
    const char *path = strchr(rest, '/');
    size_t hostlen = path ? (size_t) (path - rest) : strlen(rest);
    if (hostlen == 0 || hostlen >= sizeof host) return NULL;
    memcpy(host, rest, hostlen);
    host[hostlen] = 0;
    char *colon = strrchr(host, ':');
    if (colon) {
        snprintf(port, sizeof port, "%s", colon + 1);
        *colon = 0;
    }
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, port, &hints, &res) != 0) return NULL;
    int fd = -1;
    for (struct addrinfo *ai = res; ai && fd < 0; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(res);
    if (fd < 0) return NULL;
    rtmp_conn *c = calloc(1, sizeof *c);
    c->fd = fd;
    struct sockaddr_storage peer;
    socklen_t len = sizeof peer;
    if (getpeername(fd, (struct sockaddr *) &peer, &len) == 0) {
        void *addr = peer.ss_family == AF_INET6 ? (void *) &((struct sockaddr_in6 *) &peer)->sin6_addr
                                                : (void *) &((struct sockaddr_in *) &peer)->sin_addr;
        inet_ntop(peer.ss_family, addr, c->peer, sizeof c->peer);
    }
    char line[1100];
    int n = snprintf(line, sizeof line, "DWRTMP %s\n", path ? path : "/");
    if (n < 0 || n >= (int) sizeof line || !send_all(fd, line, (size_t) n)) {
        close(fd);
        free(c);
        return NULL;
    }
    return c;
}

JNIEXPORT jlong JNICALL Java_com_bokecc_sdk_mobile_push_rtmp_RtmpClient_open(JNIEnv *env, jclass cls, jstring url,
        jboolean publish, jint retries) {
    const char *u = (*env)->GetStringUTFChars(env, url, NULL);
    rtmp_conn *c = NULL;
    for (int attempt = 0; attempt <= retries && c == NULL; attempt++) {
        c = connect_url(u);
    }
    (*env)->ReleaseStringUTFChars(env, url, u);
    return (jlong) (intptr_t) c;
}

JNIEXPORT jint JNICALL Java_com_bokecc_sdk_mobile_push_rtmp_RtmpClient_read(JNIEnv *env, jclass cls, jlong h,
        jbyteArray data, jint size, jint type) {
    rtmp_conn *c = (rtmp_conn *) (intptr_t) h;
    if (c == NULL || size <= 0) return -1;
    jbyte *buf = malloc((size_t) size);
    ssize_t n = recv(c->fd, buf, (size_t) size, 0);
    if (n > 0) (*env)->SetByteArrayRegion(env, data, 0, (jsize) n, buf);
    free(buf);
    return (jint) n;
}

JNIEXPORT jint JNICALL Java_com_bokecc_sdk_mobile_push_rtmp_RtmpClient_write(JNIEnv *env, jclass cls, jlong h,
        jbyteArray data, jint size, jint type, jint ts) {
    rtmp_conn *c = (rtmp_conn *) (intptr_t) h;
    if (c == NULL || size < 0) return 0;
    unsigned char head[9];
    head[0] = (unsigned char) type;
    for (int i = 0; i < 4; i++) {
        head[1 + i] = (unsigned char) ((uint32_t) ts >> (24 - 8 * i));
        head[5 + i] = (unsigned char) ((uint32_t) size >> (24 - 8 * i));
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int ok = send_all(c->fd, head, sizeof head) && send_all(c->fd, bytes, (size_t) size);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return ok ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_bokecc_sdk_mobile_push_rtmp_RtmpClient_close(JNIEnv *env, jclass cls, jlong h) {
    rtmp_conn *c = (rtmp_conn *) (intptr_t) h;
    if (c == NULL) return -1;
    int rc = close(c->fd);
    free(c);
    return rc;
}

JNIEXPORT jstring JNICALL Java_com_bokecc_sdk_mobile_push_rtmp_RtmpClient_getIpAddr(JNIEnv *env, jclass cls, jlong h) {
    rtmp_conn *c = (rtmp_conn *) (intptr_t) h;
    return c == NULL ? NULL : (*env)->NewStringUTF(env, c->peer);
}
