/*
 * Stand-in for the fingerprint sensor's driver library libfps_jni_apk.so: the sensor is a device.
 * The device path names a plain file; a touch is that file holding width*height bytes, one grey
 * byte a pixel. A touch is read and the file removed (the finger is lifted). Templates are kept as
 * files named after the finger id in the folder that FingerprintService.init makes. Events go back
 * through SensorNative.notify(msg, ret, reason, int[]).
 */
#include <jni.h>
#include <dirent.h>
#include <errno.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

#define TEMPLATE_DIR "/data/data/com.ralvatra.fps/files/template/"
#define RESULT_SIZE 12
#define POLL_US 5000
#define MATCH_LIMIT 8 /* largest mean pixel difference that still matches */

#define MSG_ERROR (-1)
#define MSG_IMAGE 1
#define MSG_ENROLLING 3
#define MSG_AUTHENTICATED 5
#define MSG_WAIT_FINGER 6

#define ERR_BAD_IMAGE (-2)
#define ERR_NO_MATCH (-3)
#define ERR_STORE (-4)
#define ERR_CANCELED (-5)

/* where ReadResult finds the values that SendCmd, SetCutbit and SetFingerWakeup keep */
#define REG_CMD 8
#define REG_CMD_DATA 9
#define REG_CUTBIT 10
#define REG_WAKEUP 11

static jobject sensor;
static jmethodID notify_method;
static jfieldID has_stoped_field;
static volatile int should_exit;
static int initialised;
static char device_path[4096];
static int width, height, finger_num, enroll_count, max_retry;
static jint result[RESULT_SIZE];

static void notify(JNIEnv *env, int msg, int ret, int reason, const jint *values, int count)
{
    jintArray array = NULL;
    if (values != NULL) {
        array = (*env)->NewIntArray(env, count);
        (*env)->SetIntArrayRegion(env, array, 0, count, values);
    }
    (*env)->CallVoidMethod(env, sensor, notify_method, msg, ret, reason, array);
    if (array != NULL)
        (*env)->DeleteLocalRef(env, array);
}

static void notify_result(JNIEnv *env, int msg, int ret, int reason)
{
    notify(env, msg, ret, reason, result, RESULT_SIZE);
}

/* abort() sets has_stoped before SetShouldExit, also before the worker reaches the native call */
static int cancelled(JNIEnv *env, jclass cls)
{
    return should_exit || (*env)->GetStaticBooleanField(env, cls, has_stoped_field);
}

static int touch_present(void)
{
    struct stat st;
    return stat(device_path, &st) == 0 && st.st_size >= (off_t)width * height;
}

/* Waits for a touch and reads it into pixels; 0 when read, -1 when cancelled. */
static int read_touch(JNIEnv *env, jobject self, unsigned char *pixels)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    for (;;) {
        if (cancelled(env, cls))
            return -1;
        if (touch_present()) {
            FILE *f = fopen(device_path, "rb");
            if (f != NULL) {
                size_t n = fread(pixels, 1, (size_t)width * height, f);
                fclose(f);
                if (n == (size_t)width * height) {
                    unlink(device_path);
                    return 0;
                }
            }
        }
        usleep(POLL_US);
    }
}

static void report_image(JNIEnv *env, const unsigned char *pixels, int ret)
{
    int size = width * height;
    jint *values = malloc(sizeof(jint) * size);
    for (int i = 0; i < size; i++)
        values[i] = pixels[i];
    notify(env, MSG_IMAGE, ret, 0, values, size);
    free(values);
}

static void template_path(char *path, size_t size, int finger_id)
{
    snprintf(path, size, TEMPLATE_DIR "%d", finger_id);
}

static void clear_result(void)
{
    memset(result, 0, sizeof(jint) * REG_CMD);
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_InitJni(JNIEnv *env, jobject self, jobject instance)
{
    jclass cls = (*env)->GetObjectClass(env, instance);
    if (sensor != NULL)
        (*env)->DeleteGlobalRef(env, sensor);
    sensor = (*env)->NewGlobalRef(env, instance);
    notify_method = (*env)->GetMethodID(env, cls, "notify", "(III[I)V");
    has_stoped_field = (*env)->GetStaticFieldID(env, cls, "has_stoped", "Z");
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_Init(JNIEnv *env, jobject self,
        jcharArray path, jint path_length, jboolean enrol_twice, jint w, jint h, jint fingers,
        jint enrolls, jint retries)
{
    jsize length = (*env)->GetArrayLength(env, path);
    jchar *chars = (*env)->GetCharArrayElements(env, path, NULL);
    jstring text = (*env)->NewString(env, chars, path_length < length ? path_length : length);
    const char *utf = (*env)->GetStringUTFChars(env, text, NULL);
    snprintf(device_path, sizeof(device_path), "%s", utf);
    (*env)->ReleaseStringUTFChars(env, text, utf);
    (*env)->ReleaseCharArrayElements(env, path, chars, JNI_ABORT);
    width = w;
    height = h;
    finger_num = fingers;
    enroll_count = enrolls;
    max_retry = retries;
    initialised = 1;
}

JNIEXPORT jint JNICALL Java_com_ralvatra_fps_activity_SensorNative_EnrolNative(JNIEnv *env, jobject self,
        jint user_id, jint finger_id)
{
    int size = width * height, taken = 0;
    unsigned char *pixels = malloc(size);
    unsigned int *sum = calloc(size, sizeof(unsigned int));
    int ret = ERR_CANCELED;
    should_exit = 0; /* a SetShouldExit after the last operation ended cancels nothing */
    while (taken < enroll_count) {
        int blank = 1;
        if (read_touch(env, self, pixels) != 0)
            goto done;
        for (int i = 0; i < size && blank; i++)
            blank = pixels[i] == 0;
        report_image(env, pixels, -1);
        if (blank) {
            notify(env, MSG_ERROR, ERR_BAD_IMAGE, 0, NULL, 0);
            continue;
        }
        for (int i = 0; i < size; i++)
            sum[i] += pixels[i];
        taken++;
        if (taken == enroll_count) {
            char path[256];
            FILE *f;
            template_path(path, sizeof(path), finger_id);
            f = fopen(path, "wb");
            for (int i = 0; i < size; i++)
                pixels[i] = (unsigned char)(sum[i] / taken);
            if (f == NULL || fwrite(pixels, 1, size, f) != (size_t)size) {
                if (f != NULL)
                    fclose(f);
                notify(env, MSG_ERROR, ERR_STORE, 0, NULL, 0);
                goto done;
            }
            fclose(f);
        }
        clear_result();
        result[0] = finger_id;
        result[1] = enroll_count - taken;
        result[2] = taken;
        result[3] = enroll_count;
        notify_result(env, MSG_ENROLLING, finger_id, enroll_count - taken);
    }
    ret = 0;
done:
    free(pixels);
    free(sum);
    return ret;
}

/* The finger id whose template is nearest to pixels within MATCH_LIMIT, or 0. */
static int match(const unsigned char *pixels, int *score)
{
    int size = width * height, best = 0;
    long best_diff = -1;
    unsigned char *stored = malloc(size);
    DIR *dir = opendir(TEMPLATE_DIR);
    struct dirent *entry;
    while (dir != NULL && (entry = readdir(dir)) != NULL) {
        char path[256];
        int id = atoi(entry->d_name);
        FILE *f;
        long diff = 0;
        if (id <= 0)
            continue;
        template_path(path, sizeof(path), id);
        f = fopen(path, "rb");
        if (f == NULL)
            continue;
        if (fread(stored, 1, size, f) == (size_t)size) {
            for (int i = 0; i < size; i++)
                diff += labs((long)stored[i] - pixels[i]);
            if (diff <= (long)MATCH_LIMIT * size && (best_diff < 0 || diff < best_diff)) {
                best = id;
                best_diff = diff;
            }
        }
        fclose(f);
    }
    if (dir != NULL)
        closedir(dir);
    free(stored);
    *score = best_diff < 0 ? -1 : (int)(best_diff / size);
    return best;
}

JNIEXPORT jint JNICALL Java_com_ralvatra_fps_activity_SensorNative_VerifyNative(JNIEnv *env, jobject self, jint op_flag)
{
    unsigned char *pixels = malloc(width * height);
    int misses = 0, ret = ERR_CANCELED;
    should_exit = 0; /* a SetShouldExit after the last operation ended cancels nothing */
    while (read_touch(env, self, pixels) == 0) {
        int score, id;
        report_image(env, pixels, -1);
        id = match(pixels, &score);
        clear_result();
        result[0] = id;
        result[1] = score;
        result[2] = id != 0 ? misses : ++misses;
        result[3] = max_retry;
        notify_result(env, MSG_AUTHENTICATED, id, 0);
        if (id != 0) {
            ret = id;
            break;
        }
        if (misses >= max_retry) {
            notify(env, MSG_ERROR, ERR_NO_MATCH, 0, NULL, 0);
            ret = ERR_NO_MATCH;
            break;
        }
    }
    free(pixels);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ralvatra_fps_activity_SensorNative_CaptureNative(JNIEnv *env, jobject self, jint num)
{
    unsigned char *pixels = malloc(width * height);
    int ret = ERR_CANCELED;
    should_exit = 0; /* a SetShouldExit after the last operation ended cancels nothing */
    if (read_touch(env, self, pixels) == 0) {
        report_image(env, pixels, 0);
        ret = 0;
    }
    free(pixels);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_ralvatra_fps_activity_SensorNative_WaitForFingerState(JNIEnv *env, jobject self,
        jboolean finger_on)
{
    jclass cls = (*env)->GetObjectClass(env, self);
    should_exit = 0; /* a SetShouldExit after the last operation ended cancels nothing */
    while (touch_present() != (finger_on ? 1 : 0)) {
        if (cancelled(env, cls))
            return ERR_CANCELED;
        usleep(POLL_US);
    }
    notify(env, MSG_WAIT_FINGER, 0, 0, NULL, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ralvatra_fps_activity_SensorNative_IsFingerExist(JNIEnv *env, jobject self, jint index)
{
    char path[256];
    if (!initialised)
        return 3;
    template_path(path, sizeof(path), index * 100 + 1);
    return access(path, F_OK) == 0 ? 1 : 0;
}

JNIEXPORT jint JNICALL Java_com_ralvatra_fps_activity_SensorNative_FpsDelTemplate(JNIEnv *env, jobject self, jint finger_id)
{
    char path[256];
    template_path(path, sizeof(path), finger_id);
    return unlink(path) == 0 ? 0 : -errno;
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_ReadResult(JNIEnv *env, jobject self, jintArray buffer)
{
    jsize length = (*env)->GetArrayLength(env, buffer);
    (*env)->SetIntArrayRegion(env, buffer, 0, length < RESULT_SIZE ? length : RESULT_SIZE, result);
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_SendCmd(JNIEnv *env, jobject self, jint cmd, jint data)
{
    result[REG_CMD] = cmd;
    result[REG_CMD_DATA] = data;
    fprintf(stderr, "fps_jni_apk: SendCmd cmd = %d, data = %d\n", cmd, data);
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_SetCutbit(JNIEnv *env, jobject self, jint bit_flag)
{
    result[REG_CUTBIT] = bit_flag;
    fprintf(stderr, "fps_jni_apk: SetCutbit %d\n", bit_flag);
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_SetFingerWakeup(JNIEnv *env, jobject self, jint wakeup)
{
    result[REG_WAKEUP] = wakeup;
    fprintf(stderr, "fps_jni_apk: SetFingerWakeup %d\n", wakeup);
}

JNIEXPORT void JNICALL Java_com_ralvatra_fps_activity_SensorNative_SetShouldExit(JNIEnv *env, jobject self, jboolean exit)
{
    should_exit = exit ? 1 : 0;
}
