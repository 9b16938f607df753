/*
 * Stand-in for the Tracy client library (the JNI side of io.github.telsavik.tracy.Tracy), for
 * machines with no Tracy build and no profiler program to connect to; see README. It keeps the
 * source locations, the open zones of each thread and the frame count, and prints each event on
 * standard output. The build compiles it into target/classes/native/libtracy-jni-amd64.so.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    int line;
    char *source;
    char *function;
    char *name;
    int colour;
} SourceLocation;

static pthread_mutex_t locations_lock = PTHREAD_MUTEX_INITIALIZER;
static SourceLocation *locations;
static long location_count;

static int next_zone_id;
static long zone_count;
static long frame_count;

/* The ids of the calling thread's open zones, innermost last. */
static __thread int *open_zones;
static __thread int open_count;
static __thread int open_capacity;

static void event(const char *format, ...)
{
    va_list args;
    va_start(args, format);
    printf("[tracy stand-in] ");
    vprintf(format, args);
    printf("\n");
    fflush(stdout);
    va_end(args);
}

static char *copy_string(JNIEnv *env, jstring value)
{
    if (value == NULL)
        return strdup("");
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return copy;
}

JNIEXPORT void JNICALL Java_io_github_telsavik_tracy_Tracy_startupProfiler(JNIEnv *env, jclass cls)
{
    event("profiler started");
}

JNIEXPORT void JNICALL Java_io_github_telsavik_tracy_Tracy_shutdownProfiler(JNIEnv *env, jclass cls)
{
    event("profiler shut down: %ld zones, %ld frames", __atomic_load_n(&zone_count, __ATOMIC_SEQ_CST),
          __atomic_load_n(&frame_count, __ATOMIC_SEQ_CST));
}

JNIEXPORT jboolean JNICALL Java_io_github_telsavik_tracy_Tracy_isConnected(JNIEnv *env, jclass cls)
{
    return JNI_FALSE;
}

/* The handle is the location's index plus one, so it is never 0. */
JNIEXPORT jlong JNICALL Java_io_github_telsavik_tracy_Tracy_allocSourceLocation(JNIEnv *env, jclass cls,
        jint line, jstring source, jstring function, jstring name, jint colour)
{
    SourceLocation location = {line, copy_string(env, source), copy_string(env, function),
                               copy_string(env, name), colour};
    pthread_mutex_lock(&locations_lock);
    locations = realloc(locations, (location_count + 1) * sizeof(SourceLocation));
    locations[location_count] = location;
    jlong handle = ++location_count;
    pthread_mutex_unlock(&locations_lock);
    return handle;
}

JNIEXPORT jobject JNICALL Java_io_github_telsavik_tracy_Tracy_zoneBegin(JNIEnv *env, jclass cls,
        jlong sourceLocation, jint active)
{
    jclass context_class = (*env)->FindClass(env, "io/github/telsavik/tracy/Tracy$ZoneContext");
    jmethodID constructor = (*env)->GetMethodID(env, context_class, "<init>", "(II)V");
    int id = __atomic_add_fetch(&next_zone_id, 1, __ATOMIC_SEQ_CST);

    if (open_count == open_capacity) {
        open_capacity = open_capacity ? open_capacity * 2 : 16;
        open_zones = realloc(open_zones, open_capacity * sizeof(int));
    }
    open_zones[open_count++] = id;
    __atomic_add_fetch(&zone_count, 1, __ATOMIC_SEQ_CST);

    pthread_mutex_lock(&locations_lock);
    if (sourceLocation > 0 && sourceLocation <= location_count) {
        SourceLocation *location = &locations[sourceLocation - 1];
        event("zone %d begin: %s (%s:%d)", id, *location->name ? location->name : location->function,
              location->source, location->line);
    } else {
        event("zone %d begin", id);
    }
    pthread_mutex_unlock(&locations_lock);
    return (*env)->NewObject(env, context_class, constructor, id, active);
}

/* As the real profiler checks, a zone may end only as the calling thread's innermost open zone. */
JNIEXPORT void JNICALL Java_io_github_telsavik_tracy_Tracy_zoneEnd(JNIEnv *env, jclass cls, jobject zoneContext)
{
    jclass context_class = (*env)->GetObjectClass(env, zoneContext);
    int id = (*env)->GetIntField(env, zoneContext, (*env)->GetFieldID(env, context_class, "id", "I"));

    if (open_count == 0 || open_zones[open_count - 1] != id) {
        char message[128];
        snprintf(message, sizeof message, "zone %d is not the innermost open zone of this thread", id);
        (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
        return;
    }
    open_count--;
    event("zone %d end", id);
}

JNIEXPORT void JNICALL Java_io_github_telsavik_tracy_Tracy_markFrame(JNIEnv *env, jclass cls)
{
    event("frame %ld", __atomic_add_fetch(&frame_count, 1, __ATOMIC_SEQ_CST));
}
