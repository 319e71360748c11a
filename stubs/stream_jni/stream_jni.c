/*
 * Stand-in for the native library stream_jni and the USB palm-vein camera behind it.
 *
 * The camera and its maker's library can't be had, so this file implements every native method of
 * com.api.stream.Utility and com.api.stream.veinshine.DeviceImplVeinshine as a plain stand-in,
 * written from the Java callers: a device record per opened camera, synthetic frames of the opened
 * size, features computed from the images (the mean of each cell of an 8x8 grid), and a palm
 * server kept in this library's memory. The licence check (nativeEnableDimPalm) and the licence
 * server (nativeGetLicenseFromServer) always refuse.
 */
#include <jni.h>
#include <errno.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

#define ERR_PARAM 3
#define ERR_NOT_FOUND 4
#define ERR_NO_CLIENT 5
#define ERR_HANDLE 135180
#define ERR_BUSY 139524
#define ERR_LICENSE 270369

#define MAX_DEVICES 256
#define HANDLE_BASE 0x5A000
#define GRID 8
#define FEATURE_LEN (GRID * GRID)
#define FRAME_MS 40
#define IR_THRESHOLD 0.92f
#define RGB_THRESHOLD 0.90f

typedef struct {
    int running;
    int stop;
    pthread_t tid;
} worker_t;

typedef struct {
    int used;
    char ir_path[256], rgb_path[256];
    int width, height, pid, vid;
    int psensor_distance, psensor_hysteresis, led_mode;
    char firmware[128];
    jbyte *license;
    jsize license_len;
    int client;
    time_t opened_at;
    jobject owner;
    jmethodID on_heartbeat, on_progress, on_event, on_frame, on_hint;
    worker_t heartbeat, capture, upgrade;
    int heartbeat_period, capture_once, capture_timeout;
    char upgrade_path[1024];
    char save_dir[1024];
    int save_on, save_max, save_count;
} device_t;

typedef struct entry {
    int id;
    jbyte *ir, *rgb;
    jsize ir_len, rgb_len;
    struct entry *next;
} entry_t;

typedef struct {
    int found, x, y, w, h;
    float score;
} palm_t;

static JavaVM *g_vm;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static device_t g_devices[MAX_DEVICES];
static jclass g_capture_frame_class;
static entry_t *g_server;
static int g_next_id = 1;
static int g_monitoring;
static int g_saved_buffers;
static long g_saved_bytes;
static jbyte **g_saved;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    return JNI_VERSION_1_6;
}

/* The device record of a handle that nativeCreateIr gave, or NULL. */
static device_t *device_of(jlong handle, jint index) {
    if (index < 0 || index >= MAX_DEVICES || handle != HANDLE_BASE + index || !g_devices[index].used) {
        return NULL;
    }
    return &g_devices[index];
}

static jobject new_object(JNIEnv *env, const char *class_name) {
    jclass cls = (*env)->FindClass(env, class_name);
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void set_int(JNIEnv *env, jobject obj, const char *name, jint value) {
    (*env)->SetIntField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "I"), value);
}

static void set_float(JNIEnv *env, jobject obj, const char *name, jfloat value) {
    (*env)->SetFloatField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, "F"), value);
}

static void set_object(JNIEnv *env, jobject obj, const char *name, const char *sig, jobject value) {
    (*env)->SetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig), value);
}

static void set_string(JNIEnv *env, jobject obj, const char *name, const char *value) {
    set_object(env, obj, name, "Ljava/lang/String;", (*env)->NewStringUTF(env, value));
}

static void set_bytes(JNIEnv *env, jobject obj, const char *name, const jbyte *data, jsize len) {
    jbyteArray array = NULL;
    if (data != NULL) {
        array = (*env)->NewByteArray(env, len);
        (*env)->SetByteArrayRegion(env, array, 0, len, data);
    }
    set_object(env, obj, name, "[B", array);
}

static jobject get_object(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, obj, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig));
}

static jint call_int(JNIEnv *env, jobject obj, const char *name) {
    return (*env)->CallIntMethod(env, obj, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, "()I"));
}

static void copy_string(JNIEnv *env, jstring value, char *out, size_t size) {
    out[0] = 0;
    if (value != NULL) {
        const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
        snprintf(out, size, "%s", chars);
        (*env)->ReleaseStringUTFChars(env, value, chars);
    }
}

static int is_empty(JNIEnv *env, jstring value) {
    return value == NULL || (*env)->GetStringUTFLength(env, value) == 0;
}

/* ---- workers: a thread per job, stopped through its flag ---- */

typedef void *(*job_t)(void *);

static int start_worker(device_t *d, worker_t *w, job_t job) {
    int ret = 0;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_mutex_lock(&g_lock);
    if (w->running) {
        ret = ERR_BUSY;
    } else {
        w->running = 1;
        w->stop = 0;
        if (pthread_create(&w->tid, &attr, job, d) != 0) {
            w->running = 0;
            ret = ERR_BUSY;
        }
    }
    pthread_mutex_unlock(&g_lock);
    pthread_attr_destroy(&attr);
    return ret;
}

/* Asks the worker to stop and, unless called from the worker itself, waits until it has. */
static void stop_worker(worker_t *w) {
    pthread_mutex_lock(&g_lock);
    if (w->running) {
        w->stop = 1;
        pthread_cond_broadcast(&g_cond);
        while (w->running && !pthread_equal(w->tid, pthread_self())) {
            pthread_cond_wait(&g_cond, &g_lock);
        }
    }
    pthread_mutex_unlock(&g_lock);
}

/* Sleeps ms milliseconds; returns 0 as soon as the worker is asked to stop. */
static int sleep_unless_stopped(worker_t *w, int ms) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (long) (ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) {
        until.tv_sec++;
        until.tv_nsec -= 1000000000L;
    }
    pthread_mutex_lock(&g_lock);
    while (!w->stop && pthread_cond_timedwait(&g_cond, &g_lock, &until) != ETIMEDOUT) {
    }
    int go_on = !w->stop;
    pthread_mutex_unlock(&g_lock);
    return go_on;
}

static JNIEnv *attach(void) {
    JNIEnv *env = NULL;
    (*g_vm)->AttachCurrentThread(g_vm, (void **) &env, NULL);
    return env;
}

static void end_worker(worker_t *w) {
    pthread_mutex_lock(&g_lock);
    w->running = 0;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
    (*g_vm)->DetachCurrentThread(g_vm);
}

static void callback(JNIEnv *env, jobject obj, jmethodID method, ...) {
    va_list args;
    va_start(args, method);
    (*env)->CallVoidMethodV(env, obj, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static long millis_since(const struct timespec *start) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - start->tv_sec) * 1000L + (now.tv_nsec - start->tv_nsec) / 1000000L;
}

/* ---- images and features ---- */

static unsigned char gray_at(const unsigned char *img, int channels, long i) {
    if (channels == 1) {
        return img[i];
    }
    return (unsigned char) ((img[i * 3] + img[i * 3 + 1] + img[i * 3 + 2]) / 3);
}

/* The palm is the box around the pixels brighter than halfway between the mean and the maximum;
 * its score is the share of bright pixels in that box. */
static palm_t find_palm(const unsigned char *img, int channels, int w, int h) {
    palm_t palm = {0, 0, 0, 0, 0, 0.0f};
    long n = (long) w * h, sum = 0, bright = 0;
    int max = 0, x0 = w, y0 = h, x1 = -1, y1 = -1;
    for (long i = 0; i < n; i++) {
        int v = gray_at(img, channels, i);
        sum += v;
        max = v > max ? v : max;
    }
    double level = sum / (double) n;
    level += (max - level) / 2;
    if (max - sum / (double) n < 16) {
        return palm;
    }
    for (long i = 0; i < n; i++) {
        if (gray_at(img, channels, i) > level) {
            int x = (int) (i % w), y = (int) (i / w);
            x0 = x < x0 ? x : x0;
            y0 = y < y0 ? y : y0;
            x1 = x > x1 ? x : x1;
            y1 = y > y1 ? y : y1;
            bright++;
        }
    }
    palm.found = 1;
    palm.x = x0;
    palm.y = y0;
    palm.w = x1 - x0 + 1;
    palm.h = y1 - y0 + 1;
    palm.score = bright / (float) ((long) palm.w * palm.h);
    return palm;
}

/* The mean of each cell of an 8x8 grid, less their mean, scaled to signed bytes. */
static void compute_feature(const unsigned char *img, int channels, int w, int h, jbyte *out) {
    double cells[FEATURE_LEN], mean = 0, peak = 0;
    for (int c = 0; c < FEATURE_LEN; c++) {
        int gx = c % GRID, gy = c / GRID;
        int xa = gx * w / GRID, xb = (gx + 1) * w / GRID, ya = gy * h / GRID, yb = (gy + 1) * h / GRID;
        double sum = 0;
        long count = 0;
        for (int y = ya; y < yb; y++) {
            for (int x = xa; x < xb; x++) {
                sum += gray_at(img, channels, (long) y * w + x);
                count++;
            }
        }
        cells[c] = count ? sum / count : 0;
        mean += cells[c] / FEATURE_LEN;
    }
    for (int c = 0; c < FEATURE_LEN; c++) {
        cells[c] -= mean;
        peak = fabs(cells[c]) > peak ? fabs(cells[c]) : peak;
    }
    for (int c = 0; c < FEATURE_LEN; c++) {
        out[c] = (jbyte) (peak > 0 ? lround(cells[c] / peak * 127) : 0);
    }
}

/* Cosine similarity of two features, mapped to 0..1; 0 where either is missing. */
static float similarity(const jbyte *a, jsize a_len, const jbyte *b, jsize b_len) {
    double dot = 0, na = 0, nb = 0;
    if (a == NULL || b == NULL || a_len != FEATURE_LEN || b_len != FEATURE_LEN) {
        return 0.0f;
    }
    for (int i = 0; i < FEATURE_LEN; i++) {
        dot += a[i] * b[i];
        na += a[i] * a[i];
        nb += b[i] * b[i];
    }
    if (na == 0 || nb == 0) {
        return 0.0f;
    }
    return (float) ((dot / sqrt(na * nb) + 1) / 2);
}

typedef struct {
    jbyte *data;
    int width, height, channels;
} image_t;

/* Reads an ImageInstance; 0 when it is missing, ERR_PARAM when its data is shorter than its size. */
static int read_image(JNIEnv *env, jobject instance, image_t *image) {
    memset(image, 0, sizeof(*image));
    if (instance == NULL) {
        return 0;
    }
    jclass cls = (*env)->GetObjectClass(env, instance);
    jbyteArray data = get_object(env, instance, "imgData", "[B");
    jobject format = get_object(env, instance, "format", "Lcom/api/stream/bean/ImageInstance$ImageFormat;");
    image->width = (*env)->GetIntField(env, instance, (*env)->GetFieldID(env, cls, "width", "I"));
    image->height = (*env)->GetIntField(env, instance, (*env)->GetFieldID(env, cls, "height", "I"));
    image->channels = format != NULL && call_int(env, format, "ordinal") == 1 ? 3 : 1;
    long size = (long) image->width * image->height * image->channels;
    if (data == NULL || format == NULL || image->width <= 0 || image->height <= 0
            || (*env)->GetArrayLength(env, data) < size) {
        return ERR_PARAM;
    }
    image->data = malloc(size);
    (*env)->GetByteArrayRegion(env, data, 0, (jsize) size, image->data);
    return 0;
}

typedef struct {
    int result;
    palm_t palm;
    jbyte ir_feature[FEATURE_LEN], rgb_feature[FEATURE_LEN];
    int has_ir;
} analysis_t;

/* Features of both images and the palm found in the IR image, or in the RGB one without it. */
static analysis_t analyse(JNIEnv *env, jlong handle, jint index, jobject ir_instance, jobject rgb_instance) {
    analysis_t out;
    image_t ir = {NULL, 0, 0, 0}, rgb = {NULL, 0, 0, 0};
    memset(&out, 0, sizeof(out));
    pthread_mutex_lock(&g_lock);
    int known = device_of(handle, index) != NULL;
    pthread_mutex_unlock(&g_lock);
    if (!known) {
        out.result = ERR_HANDLE;
        return out;
    }
    out.result = read_image(env, ir_instance, &ir);
    if (out.result == 0) {
        out.result = read_image(env, rgb_instance, &rgb);
    }
    if (out.result == 0 && rgb.data == NULL) {
        out.result = ERR_PARAM;
    }
    if (out.result == 0) {
        image_t *main = ir.data != NULL ? &ir : &rgb;
        out.palm = find_palm((unsigned char *) main->data, main->channels, main->width, main->height);
        compute_feature((unsigned char *) rgb.data, rgb.channels, rgb.width, rgb.height, out.rgb_feature);
        if (ir.data != NULL) {
            out.has_ir = 1;
            compute_feature((unsigned char *) ir.data, ir.channels, ir.width, ir.height, out.ir_feature);
        }
    }
    free(ir.data);
    free(rgb.data);
    return out;
}

/* Sets the features (empty for a missing image), palm type, score and skeleton (the palm box as four
 * ints) of an output. */
static void set_analysis(JNIEnv *env, jobject obj, const analysis_t *a) {
    jint skeleton[4] = {a->palm.x, a->palm.y, a->palm.w, a->palm.h};
    set_int(env, obj, "palmType", a->palm.found);
    set_float(env, obj, "score", a->palm.score);
    set_bytes(env, obj, "irFeature", a->ir_feature, a->has_ir ? FEATURE_LEN : 0);
    set_bytes(env, obj, "rgbFeature", a->rgb_feature, FEATURE_LEN);
    set_bytes(env, obj, "skeleton", (jbyte *) skeleton, sizeof(skeleton));
}

static void set_boxes(JNIEnv *env, jobject obj, const palm_t *palm) {
    set_int(env, obj, "palmRectX", palm->x);
    set_int(env, obj, "palmRectY", palm->y);
    set_int(env, obj, "palmRectW", palm->w);
    set_int(env, obj, "palmRectH", palm->h);
    set_int(env, obj, "palmCenterRectX", palm->x + palm->w / 4);
    set_int(env, obj, "palmCenterRectY", palm->y + palm->h / 4);
    set_int(env, obj, "palmCenterRectW", palm->w / 2);
    set_int(env, obj, "palmCenterRectH", palm->h / 2);
}

/* ---- device ---- */

#define DEVICE_FN(ret, name) JNIEXPORT ret JNICALL Java_com_api_stream_veinshine_DeviceImplVeinshine_##name
#define LOOKUP(fail)                                        \
    pthread_mutex_lock(&g_lock);                            \
    device_t *d = device_of(handle, index);                 \
    if (d == NULL) {                                        \
        pthread_mutex_unlock(&g_lock);                      \
        return fail;                                        \
    }

/* The product and vendor ids that the camera's descriptor gives, as its UsbDevice reports them. */
static void read_ids(JNIEnv *env, jobject base, device_t *d) {
    const char *fields[] = {"mUsbDeviceIr", "mUsbDeviceRgb"};
    for (int i = 0; i < 2; i++) {
        jobject dt = get_object(env, base, fields[i], "Lcom/api/stream/manager/DtUsbDevice;");
        if (dt != NULL) {
            jclass cls = (*env)->GetObjectClass(env, dt);
            jobject usb = (*env)->CallObjectMethod(env, dt,
                    (*env)->GetMethodID(env, cls, "getUsbDevice", "()Landroid/hardware/usb/UsbDevice;"));
            d->pid = call_int(env, usb, "getProductId");
            d->vid = call_int(env, usb, "getVendorId");
            return;
        }
    }
}

DEVICE_FN(jint, nativeCreateIr)(JNIEnv *env, jobject thiz, jstring ir_path, jstring rgb_path, jint width,
        jint height, jint format, jint size_mode, jint rotation, jstring check_file_path, jstring filename,
        jobject base, jint font_format, jint face_distance) {
    if ((ir_path == NULL && rgb_path == NULL) || width <= 0 || height <= 0 || base == NULL) {
        return ERR_PARAM;
    }
    jclass cls = (*env)->GetObjectClass(env, base);
    if (g_capture_frame_class == NULL) {
        g_capture_frame_class = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/api/stream/bean/CaptureFrame"));
    }
    pthread_mutex_lock(&g_lock);
    int index = 0;
    while (index < MAX_DEVICES && g_devices[index].used) {
        index++;
    }
    if (index == MAX_DEVICES) {
        pthread_mutex_unlock(&g_lock);
        return ERR_BUSY;
    }
    device_t *d = &g_devices[index];
    memset(d, 0, sizeof(*d));
    d->used = 1;
    copy_string(env, ir_path, d->ir_path, sizeof(d->ir_path));
    copy_string(env, rgb_path, d->rgb_path, sizeof(d->rgb_path));
    d->width = width;
    d->height = height;
    snprintf(d->firmware, sizeof(d->firmware), "1.0.0");
    d->opened_at = time(NULL);
    d->owner = (*env)->NewGlobalRef(env, base);
    d->on_heartbeat = (*env)->GetMethodID(env, cls, "onHeartbeatCallback", "(Z)V");
    d->on_progress = (*env)->GetMethodID(env, cls, "onUpdateProgress", "(I)V");
    d->on_event = (*env)->GetMethodID(env, cls, "onUpdateEvent", "(I)V");
    d->on_frame = (*env)->GetMethodID(env, cls, "captureFrameCallback", "(Lcom/api/stream/bean/CaptureFrame;)V");
    d->on_hint = (*env)->GetMethodID(env, cls, "onCapturePalmHintCallback", "(I)V");
    pthread_mutex_unlock(&g_lock);
    read_ids(env, base, d);
    (*env)->SetLongField(env, base, (*env)->GetFieldID(env, cls, "mDeviceHandle", "J"), HANDLE_BASE + index);
    (*env)->SetIntField(env, base, (*env)->GetFieldID(env, cls, "mDeviceIndex", "I"), index);
    return 0;
}

DEVICE_FN(jobject, nativeGetDeviceDescription)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    char serial[64] = "SN";
    LOOKUP(NULL)
    const char *path = d->ir_path[0] ? d->ir_path : d->rgb_path;
    for (const char *p = path; *p && strlen(serial) < sizeof(serial) - 1; p++) {
        if (*p >= '0' && *p <= '9') {
            strncat(serial, p, 1);
        }
    }
    char firmware[128];
    snprintf(firmware, sizeof(firmware), "%s", d->firmware);
    int pid = d->pid, vid = d->vid;
    pthread_mutex_unlock(&g_lock);
    jobject info = new_object(env, "com/api/stream/bean/DeviceInfo");
    set_string(env, info, "device_name", "");
    set_string(env, info, "serial_num", serial);
    set_string(env, info, "palm_sdk_version", "1.0.0");
    set_string(env, info, "firmware_version", firmware);
    set_int(env, info, "pid", pid);
    set_int(env, info, "vid", vid);
    return info;
}

DEVICE_FN(jint, nativeSetPsensorDistanceThreshold)(JNIEnv *env, jobject thiz, jlong handle, jint index,
        jint distance, jint hysteresis) {
    LOOKUP(ERR_HANDLE)
    int ret = ERR_PARAM;
    if (distance >= 0 && hysteresis >= 0) {
        d->psensor_distance = distance;
        d->psensor_hysteresis = hysteresis;
        ret = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

DEVICE_FN(jint, nativeSetLedMode)(JNIEnv *env, jobject thiz, jlong handle, jint index, jint mode) {
    LOOKUP(ERR_HANDLE)
    int ret = ERR_PARAM;
    if (mode >= 0) {
        d->led_mode = mode;
        ret = 0;
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

DEVICE_FN(jstring, nativeGetCameraModel)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    char model[32];
    LOOKUP(NULL)
    snprintf(model, sizeof(model), "PV-%04X%s", d->pid, d->ir_path[0] ? "-IR" : "");
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, model);
}

/* The stand-in's boards warm up by a degree a minute after opening, for at most ten minutes; the
 * LED board is warmer the brighter its mode. */
DEVICE_FN(jint, nativeGetCameraTemperature)(JNIEnv *env, jobject thiz, jlong handle, jint index, jobject temp) {
    LOOKUP(ERR_HANDLE)
    double minutes = difftime(time(NULL), d->opened_at) / 60;
    float board = 30.0f + (float) (minutes < 10 ? minutes : 10);
    int led_mode = d->led_mode;
    pthread_mutex_unlock(&g_lock);
    if (temp == NULL) {
        return ERR_PARAM;
    }
    set_float(env, temp, "temperatureMainBoard", board);
    set_float(env, temp, "temperatureLedBoard", board + 2.0f * led_mode);
    set_float(env, temp, "temperatureCpu", board + 8.0f);
    set_float(env, temp, "temperatureRgbSensor", board - 1.0f);
    return 0;
}

DEVICE_FN(jint, nativeWriteLicense)(JNIEnv *env, jobject thiz, jlong handle, jint index, jbyteArray license) {
    if (license == NULL) {
        return ERR_PARAM;
    }
    jsize len = (*env)->GetArrayLength(env, license);
    jbyte *copy = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, license, 0, len, copy);
    LOOKUP((free(copy), ERR_HANDLE))
    free(d->license);
    d->license = copy;
    d->license_len = len;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* The kept bytes, each one char, as writeLicense encoded them (ISO-8859-1). */
DEVICE_FN(jstring, nativeReadLicense)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    LOOKUP(NULL)
    jchar *chars = malloc(sizeof(jchar) * (d->license_len + 1));
    jsize len = d->license_len;
    for (jsize i = 0; i < len; i++) {
        chars[i] = (unsigned char) d->license[i];
    }
    pthread_mutex_unlock(&g_lock);
    jstring text = (*env)->NewString(env, chars, len);
    free(chars);
    return text;
}

/* The device's licence check: the stand-in refuses it whatever the code. */
DEVICE_FN(jint, nativeEnableDimPalm)(JNIEnv *env, jobject thiz, jlong handle, jint index, jstring code) {
    LOOKUP(ERR_HANDLE)
    pthread_mutex_unlock(&g_lock);
    return ERR_LICENSE;
}

DEVICE_FN(jstring, nativeGetAlgorithmVersion)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    LOOKUP(NULL)
    pthread_mutex_unlock(&g_lock);
    return (*env)->NewStringUTF(env, "stand-in grid-8x8 1.0");
}

/* A licence server: the stand-in always refuses, with no licence. */
DEVICE_FN(jstring, nativeGetLicenseFromServer)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    return (*env)->NewStringUTF(env, "");
}

/* ---- heartbeat ---- */

static void *heartbeat_job(void *arg) {
    device_t *d = arg;
    JNIEnv *env = attach();
    while (sleep_unless_stopped(&d->heartbeat, d->heartbeat_period)) {
        callback(env, d->owner, d->on_heartbeat, JNI_TRUE);
    }
    end_worker(&d->heartbeat);
    return NULL;
}

DEVICE_FN(jint, nativeStartHeartbeat)(JNIEnv *env, jobject thiz, jlong handle, jint index, jobject param) {
    int period = 0;
    if (param != NULL) {
        jclass cls = (*env)->GetObjectClass(env, param);
        period = (*env)->GetIntField(env, param, (*env)->GetFieldID(env, cls, "period", "I"));
    }
    LOOKUP(ERR_HANDLE)
    if (d->heartbeat.running || period <= 0) {
        pthread_mutex_unlock(&g_lock);
        return period <= 0 ? ERR_PARAM : ERR_BUSY;
    }
    d->heartbeat_period = period;
    pthread_mutex_unlock(&g_lock);
    return start_worker(d, &d->heartbeat, heartbeat_job);
}

DEVICE_FN(jint, nativeStopHeartbeat)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    LOOKUP(ERR_HANDLE)
    pthread_mutex_unlock(&g_lock);
    stop_worker(&d->heartbeat);
    return 0;
}

/* ---- firmware upgrade ---- */

static void *upgrade_job(void *arg) {
    device_t *d = arg;
    JNIEnv *env = attach();
    FILE *file = fopen(d->upgrade_path, "rb");
    char buffer[4096];
    long size = 0, written = 0, step, next;
    int last = -1;
    if (file != NULL) {
        fseek(file, 0, SEEK_END);
        size = ftell(file);
        rewind(file);
    }
    step = size / 10 > 0 ? size / 10 : 1;
    next = step;
    while (file != NULL && written < size) {
        size_t n = fread(buffer, 1, step < (long) sizeof(buffer) ? (size_t) step : sizeof(buffer), file);
        if (n == 0) {
            break;
        }
        written += (long) n;
        if (written >= next || written == size) {
            int percent = (int) (written * 100 / size);
            next += step;
            if (percent != last && sleep_unless_stopped(&d->upgrade, 20)) {
                callback(env, d->owner, d->on_progress, percent);
                last = percent;
            }
        }
    }
    if (file != NULL) {
        fclose(file);
    }
    if (last == 100) {
        const char *name = strrchr(d->upgrade_path, '/');
        name = name ? name + 1 : d->upgrade_path;
        pthread_mutex_lock(&g_lock);
        snprintf(d->firmware, sizeof(d->firmware), "%.127s", name);
        char *dot = strrchr(d->firmware, '.');
        if (dot != NULL && dot != d->firmware) {
            *dot = 0;
        }
        pthread_mutex_unlock(&g_lock);
        callback(env, d->owner, d->on_event, 0);
    }
    end_worker(&d->upgrade);
    return NULL;
}

DEVICE_FN(jint, nativeUpgrade)(JNIEnv *env, jobject thiz, jlong handle, jint index, jstring path) {
    char file[1024];
    struct stat st;
    copy_string(env, path, file, sizeof(file));
    if (stat(file, &st) != 0 || !S_ISREG(st.st_mode) || st.st_size == 0) {
        return ERR_PARAM;
    }
    LOOKUP(ERR_HANDLE)
    if (d->upgrade.running) {
        pthread_mutex_unlock(&g_lock);
        return ERR_BUSY;
    }
    snprintf(d->upgrade_path, sizeof(d->upgrade_path), "%s", file);
    pthread_mutex_unlock(&g_lock);
    return start_worker(d, &d->upgrade, upgrade_job);
}

/* ---- capture ---- */

/* A synthetic frame: a bright palm with darker vein lines, moving a little each frame. */
static void draw_frame(unsigned char *img, int channels, int w, int h, int frame) {
    const unsigned char skin[3] = {210, 170, 150};
    int cx = w / 2 + (frame % 10 - 5) * w / 80, cy = h / 2, rx = w / 5, ry = h / 3;
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            double dx = (double) (x - cx) / rx, dy = (double) (y - cy) / ry;
            int inside = dx * dx + dy * dy <= 1.0;
            int vein = inside && (x + y / 2 + frame) % 24 < 3;
            for (int c = 0; c < channels; c++) {
                unsigned char v = channels == 1 ? 200 : skin[c];
                img[((long) y * w + x) * channels + c] = !inside ? 24 : vein ? v - 50 : v;
            }
        }
    }
}

static void save_image(device_t *d, const char *kind, int number, const unsigned char *img, int channels) {
    char path[1200];
    snprintf(path, sizeof(path), "%s/%s_%04d.%s", d->save_dir, kind, number, channels == 1 ? "pgm" : "ppm");
    FILE *file = fopen(path, "wb");
    if (file != NULL) {
        fprintf(file, "P%d\n%d %d\n255\n", channels == 1 ? 5 : 6, d->width, d->height);
        fwrite(img, 1, (size_t) d->width * d->height * channels, file);
        fclose(file);
    }
}

/* Writes the frame's images while saving is on, never more than its maximum. */
static void save_frame(device_t *d, unsigned char *images[2], const int channels[2]) {
    const char *kinds[2] = {"ir", "rgb"};
    for (int i = 0; i < 2; i++) {
        if (images[i] == NULL) {
            continue;
        }
        pthread_mutex_lock(&g_lock);
        int number = d->save_on && d->save_count < d->save_max ? ++d->save_count : 0;
        pthread_mutex_unlock(&g_lock);
        if (number > 0) {
            save_image(d, kinds[i], number, images[i], channels[i]);
        }
    }
}

static void send_frame(JNIEnv *env, device_t *d, unsigned char *images[2], const int channels[2]) {
    const char *data_fields[2] = {"irData", "rgbData"}, *feature_fields[2] = {"irFeature", "rgbFeature"};
    const char *cols_fields[2] = {"irCols", "rgbCols"}, *rows_fields[2] = {"irRows", "rgbRows"};
    int main = images[0] != NULL ? 0 : 1;
    palm_t palm = find_palm(images[main], channels[main], d->width, d->height);
    jint skeleton[4] = {palm.x, palm.y, palm.w, palm.h};
    (*env)->PushLocalFrame(env, 16);
    jobject frame = (*env)->AllocObject(env, g_capture_frame_class);
    for (int i = 0; i < 2; i++) {
        if (images[i] != NULL) {
            jbyte feature[FEATURE_LEN];
            compute_feature(images[i], channels[i], d->width, d->height, feature);
            set_bytes(env, frame, data_fields[i], (jbyte *) images[i], d->width * d->height * channels[i]);
            set_bytes(env, frame, feature_fields[i], feature, FEATURE_LEN);
            set_int(env, frame, cols_fields[i], d->width);
            set_int(env, frame, rows_fields[i], d->height);
        }
    }
    set_int(env, frame, "palmType", palm.found);
    set_float(env, frame, "score", palm.score);
    set_bytes(env, frame, "skeleton", (jbyte *) skeleton, sizeof(skeleton));
    set_boxes(env, frame, &palm);
    callback(env, d->owner, d->on_frame, frame);
    (*env)->PopLocalFrame(env, NULL);
}

static void *capture_job(void *arg) {
    device_t *d = arg;
    JNIEnv *env = attach();
    struct timespec start;
    int channels[2] = {1, 3}, hint = 0;
    unsigned char *images[2] = {NULL, NULL};
    for (int i = 0; i < 2; i++) {
        if ((i == 0 ? d->ir_path : d->rgb_path)[0]) {
            images[i] = malloc((size_t) d->width * d->height * channels[i]);
        }
    }
    clock_gettime(CLOCK_MONOTONIC, &start);
    callback(env, d->owner, d->on_hint, 34952);
    for (int frame = 0; sleep_unless_stopped(&d->capture, FRAME_MS); frame++) {
        for (int i = 0; i < 2; i++) {
            if (images[i] != NULL) {
                draw_frame(images[i], channels[i], d->width, d->height, frame);
            }
        }
        save_frame(d, images, channels);
        send_frame(env, d, images, channels);
        if (d->capture_once) {
            break;
        }
        if (d->capture_timeout > 0 && millis_since(&start) >= d->capture_timeout) {
            hint = 32768;
            break;
        }
    }
    pthread_mutex_lock(&g_lock);
    if (d->capture.stop) {
        hint = 16384;
    }
    pthread_mutex_unlock(&g_lock);
    if (hint != 0) {
        callback(env, d->owner, d->on_hint, hint);
    }
    free(images[0]);
    free(images[1]);
    end_worker(&d->capture);
    return NULL;
}

static jint start_capture(jlong handle, jint index, jint timeout, int once) {
    LOOKUP(ERR_HANDLE)
    if (d->capture.running) {
        pthread_mutex_unlock(&g_lock);
        return ERR_BUSY;
    }
    d->capture_once = once;
    d->capture_timeout = timeout;
    pthread_mutex_unlock(&g_lock);
    return start_worker(d, &d->capture, capture_job);
}

DEVICE_FN(jint, nativeCapturePalm)(JNIEnv *env, jobject thiz, jlong handle, jint index, jint timeout) {
    return start_capture(handle, index, timeout, 0);
}

DEVICE_FN(jint, nativeCapturePalmOnce)(JNIEnv *env, jobject thiz, jlong handle, jint index, jint timeout) {
    return start_capture(handle, index, timeout, 1);
}

DEVICE_FN(jint, nativeStopPalmCapture)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    LOOKUP(ERR_HANDLE)
    pthread_mutex_unlock(&g_lock);
    stop_worker(&d->capture);
    return 0;
}

DEVICE_FN(jfloat, nativeGetRecognitionThreshold)(JNIEnv *env, jobject thiz, jlong handle, jint index, jint item) {
    LOOKUP((jfloat) ERR_HANDLE)
    pthread_mutex_unlock(&g_lock);
    return item == 0 ? IR_THRESHOLD : RGB_THRESHOLD;
}

DEVICE_FN(jint, nativeStartSavePicture)(JNIEnv *env, jobject thiz, jlong handle, jint index, jstring path,
        jint max_num) {
    char dir[1024];
    struct stat st;
    copy_string(env, path, dir, sizeof(dir));
    if (stat(dir, &st) != 0 || !S_ISDIR(st.st_mode) || max_num <= 0) {
        return ERR_PARAM;
    }
    LOOKUP(ERR_HANDLE)
    snprintf(d->save_dir, sizeof(d->save_dir), "%s", dir);
    d->save_max = max_num;
    d->save_count = 0;
    d->save_on = 1;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

DEVICE_FN(jint, nativeStopSavePicture)(JNIEnv *env, jobject thiz, jlong handle, jint index) {
    LOOKUP(ERR_HANDLE)
    d->save_on = 0;
    pthread_mutex_unlock(&g_lock);
    return 0;
}

/* ---- algorithms ---- */

/* The output of register or extract: its result and, where it is 0, the analysis, with the palm
 * boxes for register. */
static jobject analysis_output(JNIEnv *env, jlong handle, jint index, jobject ir, jobject rgb,
        const char *class_name, int with_boxes) {
    analysis_t a = analyse(env, handle, index, ir, rgb);
    jobject out = new_object(env, class_name);
    set_int(env, out, "result", a.result);
    if (a.result == 0) {
        set_analysis(env, out, &a);
        if (with_boxes) {
            set_boxes(env, out, &a.palm);
        }
    }
    return out;
}

DEVICE_FN(jobject, nativeRegisterPalm)(JNIEnv *env, jobject thiz, jlong handle, jint index, jobject ir,
        jobject rgb, jobject extra) {
    return analysis_output(env, handle, index, ir, rgb, "com/api/stream/bean/PalmRegisterOutput", 1);
}

DEVICE_FN(jobject, nativeExtractPalmFeaturesFromImg)(JNIEnv *env, jobject thiz, jlong handle, jint index,
        jobject ir, jobject rgb) {
    return analysis_output(env, handle, index, ir, rgb, "com/api/stream/bean/ExtractOutput", 0);
}

typedef struct {
    jbyte *data;
    jsize len;
} bytes_t;

static bytes_t read_bytes(JNIEnv *env, jbyteArray array) {
    bytes_t out = {NULL, 0};
    if (array != NULL) {
        out.len = (*env)->GetArrayLength(env, array);
        out.data = malloc(out.len + 1);
        (*env)->GetByteArrayRegion(env, array, 0, out.len, out.data);
    }
    return out;
}

DEVICE_FN(jobject, nativeCompareFeatureScore)(JNIEnv *env, jobject thiz, jbyteArray ir1, jbyteArray rgb1,
        jbyteArray ir2, jbyteArray rgb2) {
    bytes_t f[4] = {read_bytes(env, ir1), read_bytes(env, rgb1), read_bytes(env, ir2), read_bytes(env, rgb2)};
    jobject out = new_object(env, "com/api/stream/bean/CompareOutput");
    int comparable = (f[0].data && f[2].data) || (f[1].data && f[3].data);
    set_int(env, out, "result", comparable ? 0 : ERR_PARAM);
    set_float(env, out, "irScore", similarity(f[0].data, f[0].len, f[2].data, f[2].len));
    set_float(env, out, "rgbScore", similarity(f[1].data, f[1].len, f[3].data, f[3].len));
    for (int i = 0; i < 4; i++) {
        free(f[i].data);
    }
    return out;
}

/* ---- palm server, kept in this library's memory ---- */

DEVICE_FN(jboolean, nativeCreatePalmClient)(JNIEnv *env, jobject thiz, jlong handle, jint index, jstring addr,
        jstring user, jstring password, jstring device_id, jstring output_path) {
    int ok = !is_empty(env, addr) && !is_empty(env, user) && !is_empty(env, password) && !is_empty(env, device_id);
    LOOKUP(JNI_FALSE)
    d->client = ok;
    pthread_mutex_unlock(&g_lock);
    return ok ? JNI_TRUE : JNI_FALSE;
}

static jobject client_output(JNIEnv *env, int code, int id) {
    jobject out = new_object(env, "com/api/stream/bean/ClientPalmOutput");
    set_int(env, out, "resultCode", code);
    set_string(env, out, "resultMsg", code == 0 ? "ok" : code == ERR_NOT_FOUND ? "not found" : "refused");
    set_int(env, out, "featureId", id);
    return out;
}

/* The features of a server call, or an error code: a client is needed, and the RGB feature. */
static int client_features(JNIEnv *env, jlong handle, jint index, jbyteArray ir, jbyteArray rgb,
        bytes_t *ir_out, bytes_t *rgb_out) {
    LOOKUP(ERR_HANDLE)
    int client = d->client;
    pthread_mutex_unlock(&g_lock);
    if (!client) {
        return ERR_NO_CLIENT;
    }
    if (rgb == NULL || (*env)->GetArrayLength(env, rgb) != FEATURE_LEN) {
        return ERR_PARAM;
    }
    *ir_out = read_bytes(env, ir);
    *rgb_out = read_bytes(env, rgb);
    return 0;
}

DEVICE_FN(jobject, nativeRegisterToServer)(JNIEnv *env, jobject thiz, jlong handle, jint index,
        jobject ir_image, jbyteArray ir, jobject rgb_image, jbyteArray rgb) {
    bytes_t f_ir, f_rgb;
    int code = client_features(env, handle, index, ir, rgb, &f_ir, &f_rgb);
    if (code != 0) {
        return client_output(env, code, -1);
    }
    entry_t *e = malloc(sizeof(entry_t));
    e->ir = f_ir.data;
    e->ir_len = f_ir.len;
    e->rgb = f_rgb.data;
    e->rgb_len = f_rgb.len;
    pthread_mutex_lock(&g_lock);
    e->id = g_next_id++;
    e->next = g_server;
    g_server = e;
    pthread_mutex_unlock(&g_lock);
    return client_output(env, 0, e->id);
}

/* The stored palm that matches best, where its RGB score (and IR score, where both have one) reach
 * their thresholds. */
DEVICE_FN(jobject, nativeQueryFeatureIdFromServer)(JNIEnv *env, jobject thiz, jlong handle, jint index,
        jobject ir_image, jbyteArray ir, jobject rgb_image, jbyteArray rgb) {
    bytes_t f_ir, f_rgb;
    int code = client_features(env, handle, index, ir, rgb, &f_ir, &f_rgb);
    if (code != 0) {
        return client_output(env, code, -1);
    }
    int best_id = -1;
    float best = 0;
    pthread_mutex_lock(&g_lock);
    for (entry_t *e = g_server; e != NULL; e = e->next) {
        float rgb_score = similarity(e->rgb, e->rgb_len, f_rgb.data, f_rgb.len), score = rgb_score;
        int match = rgb_score >= RGB_THRESHOLD;
        if (e->ir_len == FEATURE_LEN && f_ir.len == FEATURE_LEN) {
            float ir_score = similarity(e->ir, e->ir_len, f_ir.data, f_ir.len);
            match = match && ir_score >= IR_THRESHOLD;
            score = (rgb_score + ir_score) / 2;
        }
        if (match && score > best) {
            best = score;
            best_id = e->id;
        }
    }
    pthread_mutex_unlock(&g_lock);
    free(f_ir.data);
    free(f_rgb.data);
    return client_output(env, best_id < 0 ? ERR_NOT_FOUND : 0, best_id);
}

DEVICE_FN(jint, nativeDeleteId)(JNIEnv *env, jobject thiz, jlong handle, jint index, jint id) {
    LOOKUP(ERR_HANDLE)
    int ret = ERR_NOT_FOUND;
    for (entry_t **link = &g_server; *link != NULL; link = &(*link)->next) {
        if ((*link)->id == id) {
            entry_t *e = *link;
            *link = e->next;
            free(e->ir);
            free(e->rgb);
            free(e);
            ret = 0;
            break;
        }
    }
    pthread_mutex_unlock(&g_lock);
    return ret;
}

/* ---- Utility ---- */

JNIEXPORT void JNICALL Java_com_api_stream_Utility_startMonitoringAllThreads(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_monitoring = 1;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT void JNICALL Java_com_api_stream_Utility_saveData(JNIEnv *env, jclass cls, jbyteArray data) {
    bytes_t copy = read_bytes(env, data);
    if (copy.data == NULL) {
        return;
    }
    pthread_mutex_lock(&g_lock);
    g_saved = realloc(g_saved, sizeof(jbyte *) * (g_saved_buffers + 1));
    g_saved[g_saved_buffers++] = copy.data;
    g_saved_bytes += copy.len;
    pthread_mutex_unlock(&g_lock);
}

/* Writes what the stand-in still holds: open devices, kept buffers and their bytes. */
JNIEXPORT void JNICALL Java_com_api_stream_Utility_writeLeaksToFile(JNIEnv *env, jclass cls, jstring path) {
    char file_path[1024];
    copy_string(env, path, file_path, sizeof(file_path));
    FILE *file = fopen(file_path, "w");
    if (file == NULL) {
        return;
    }
    int devices = 0;
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < MAX_DEVICES; i++) {
        devices += g_devices[i].used;
    }
    fprintf(file, "monitoring: %s\nopen devices: %d\nkept buffers: %d\nkept bytes: %ld\n",
            g_monitoring ? "on" : "off", devices, g_saved_buffers, g_saved_bytes);
    pthread_mutex_unlock(&g_lock);
    fclose(file);
}
