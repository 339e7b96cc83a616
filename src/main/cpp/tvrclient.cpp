// libTVRCLIENT: the native side of InputServiceClient. It maps the tracking service's shared pose
// buffer and reads head and controller poses and controller events from it, all through one call:
// InputServiceClient.nctl(request, arg1, arg2, data).
//
// Shared pose buffer layout. The tracking service writes it and this library only reads it.
// Native byte order, offsets in bytes.
//
//   Sample, 96 bytes:
//     0    int64    timestamp
//     8    int64    received timestamp
//     16   float    data[19]: position 0-2, velocity 3-5, acceleration 6-8, angular velocity 9-11,
//                   angular acceleration 12-14, quaternion (x, y, z, w) 15-18
//     92   int16    confidence
//     94   int16    valid: non-zero once the sample holds data
//
//   Event, 24 bytes:
//     0    int64    timestamp
//     8    int16    device id
//     10   int16    source (ControllerEvent.EventSource index)
//     12   int16    button state flags (bit n set for ControllerEvent.ButtonState index n)
//     14   int16    touch x
//     16   int16    touch y
//     18   int16    extra
//     20            padding
//
//   Buffer, 1832 bytes:
//     0    Sample   head
//     96   Sample   controller[2]
//     288  uint64   event write counter: the number of events written so far
//     296  Event    ring[64]: event n sits in slot n % 64
#include <jni.h>
#include <sys/mman.h>
#include <sys/stat.h>

#include <cstddef>
#include <cstdint>

#ifndef TVR_BUILD_TAG
#define TVR_BUILD_TAG "unknown"
#endif
#ifndef TVR_BUILD_COMMIT
#define TVR_BUILD_COMMIT "unknown"
#endif

namespace {

struct Sample {
  int64_t timestamp;
  int64_t receivedTimestamp;
  float data[19];
  int16_t confidence;
  int16_t valid;
};

struct Event {
  int64_t timestamp;
  int16_t id, source, flags, x, y, extra;
};

const uint64_t EVENT_RING = 64;

struct Buffer {
  Sample head;
  Sample controller[2];
  uint64_t eventCount;
  Event events[EVENT_RING];
};

static_assert(sizeof(Sample) == 96, "Sample layout");
static_assert(sizeof(Event) == 24, "Event layout");
static_assert(offsetof(Buffer, eventCount) == 288, "Buffer layout");
static_assert(sizeof(Buffer) == 1832, "Buffer layout");

// nctl values, as InputServiceClient sends them.
enum {
  NCTL_INIT = 0x01,
  NCTL_FINIT = 0x02,
  NCTL_GET_API_BUILDINFO = 0x0A,
  NCTL_CONNECT = 101,
  NCTL_DISCONNECT = 102,
  NCTL_UPDATE_HMT_POS = 201,
  NCTL_UPDATE_CTRL_POS = 202,
  NCTL_SYNC_HEAD = 203,
  NCTL_SYNC_CONTROLLER = 204,
  NCTL_POLL_EVENTS = 301,
  NCTL_SET_JAVA_EVENTS = 302,
  NCTL_CHECK_PROVIDER = 1900,
  NCTL_CHECK_KSENSOR = 1901,
};

enum {
  E_UNKNOWN_REQUEST = -1,
  E_NOT_MAPPED = -2,
  E_BAD_ARGUMENT = -3,
  E_MAP_FAILED = -4,
};

const int VERSION_MAJOR = 1, VERSION_MINOR = 0;
// The provider API that this library implements, 1.0, and the value that names it in
// NCTL_CHECK_PROVIDER.
const int API_MAJOR = 1, API_MINOR = 0;
const int PROVIDER_API_VERSION_1_0 = 0x0003 << 16;
// 0 marks a developer build.
const int BUILD_ID = 0;

const Buffer *gBuffer = nullptr;
bool gJavaEvents = false;
uint64_t gDelivered = 0;  // events of the ring handed to Java so far

void unmapBuffer() {
  if (gBuffer != nullptr) {
    munmap(const_cast<Buffer *>(gBuffer), sizeof(Buffer));
    gBuffer = nullptr;
  }
}

int connectBuffer(int fd) {
  struct stat st;
  if (fd < 0 || fstat(fd, &st) != 0 || st.st_size < static_cast<off_t>(sizeof(Buffer))) {
    return E_BAD_ARGUMENT;
  }
  void *p = mmap(nullptr, sizeof(Buffer), PROT_READ, MAP_SHARED, fd, 0);
  if (p == MAP_FAILED) {
    return E_MAP_FAILED;
  }
  unmapBuffer();
  gBuffer = static_cast<const Buffer *>(p);
  gDelivered = 0;
  return 0;
}

int setBuildInfo(JNIEnv *env, jobject info) {
  if (info == nullptr) {
    return E_BAD_ARGUMENT;
  }
  jclass cls = env->GetObjectClass(info);
  jmethodID set = env->GetMethodID(cls, "set",
      "(IIIIILjava/lang/String;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)V");
  env->CallVoidMethod(info, set, API_MAJOR, API_MINOR, VERSION_MAJOR, VERSION_MINOR, BUILD_ID,
                      env->NewStringUTF("developer"), env->NewStringUTF(__DATE__),
                      env->NewStringUTF(TVR_BUILD_TAG), env->NewStringUTF(TVR_BUILD_COMMIT));
  return 0;
}

// Copies a sample into a PoseData, or marks the pose unavailable when the sample holds none.
int readSample(JNIEnv *env, const Sample &shared, jobject pose) {
  if (pose == nullptr) {
    return E_BAD_ARGUMENT;
  }
  const Sample s = shared;
  jclass cls = env->GetObjectClass(pose);
  if (s.valid == 0) {
    env->CallVoidMethod(pose, env->GetMethodID(cls, "markUnavailable", "()V"));
    return 0;
  }
  jfloatArray data = env->NewFloatArray(19);
  env->SetFloatArrayRegion(data, 0, 19, s.data);
  env->CallVoidMethod(pose, env->GetMethodID(cls, "update", "(JJ[FS)V"),
                      static_cast<jlong>(s.timestamp), static_cast<jlong>(s.receivedTimestamp),
                      data, static_cast<jshort>(s.confidence));
  env->DeleteLocalRef(data);
  return 0;
}

// Hands each event not yet delivered to the client's dispatchEvent(ControllerEvent). Returns the
// number delivered.
int pollEvents(JNIEnv *env, jobject client) {
  if (!gJavaEvents) {
    return 0;
  }
  const uint64_t written = __atomic_load_n(&gBuffer->eventCount, __ATOMIC_ACQUIRE);
  if (written == gDelivered) {
    return 0;
  }
  if (written - gDelivered > EVENT_RING) {
    gDelivered = written - EVENT_RING;  // the older ones are overwritten
  }
  jclass eventClass = env->FindClass("com/bravefen/tvrcontroller/client/ControllerEvent");
  jmethodID ctor = env->GetMethodID(eventClass, "<init>",
      "(Lcom/bravefen/tvrcontroller/client/InputServiceClient;JSSSSSS)V");
  jmethodID dispatch = env->GetMethodID(env->GetObjectClass(client), "dispatchEvent",
      "(Lcom/bravefen/tvrcontroller/client/ControllerEvent;)V");
  int delivered = 0;
  for (; gDelivered < written && !env->ExceptionCheck(); gDelivered++, delivered++) {
    const Event e = gBuffer->events[gDelivered % EVENT_RING];
    jobject event = env->NewObject(eventClass, ctor, client, static_cast<jlong>(e.timestamp),
                                   e.id, e.source, e.flags, e.x, e.y, e.extra);
    env->CallVoidMethod(client, dispatch, event);
    env->DeleteLocalRef(event);
  }
  return delivered;
}

// Fills float[7] with the head sample's quaternion (0-3) and position (4-6).
int checkKSensor(JNIEnv *env, jfloatArray out) {
  if (out == nullptr || env->GetArrayLength(out) < 7) {
    return E_BAD_ARGUMENT;
  }
  const float *d = gBuffer->head.data;
  const jfloat values[7] = {d[15], d[16], d[17], d[18], d[0], d[1], d[2]};
  env->SetFloatArrayRegion(out, 0, 7, values);
  return 0;
}

}  // namespace

extern "C" JNIEXPORT jint JNICALL
Java_com_bravefen_tvrcontroller_client_InputServiceClient_nctl(JNIEnv *env, jobject thiz,
                                                              jint request, jint arg1, jint arg2,
                                                              jobject data) {
  switch (request) {
    case NCTL_INIT:
      gJavaEvents = false;
      return 0;
    case NCTL_FINIT:
      unmapBuffer();
      gJavaEvents = false;
      return 0;
    case NCTL_GET_API_BUILDINFO:
      return setBuildInfo(env, data);
    case NCTL_CONNECT:
      return connectBuffer(arg1);
    case NCTL_DISCONNECT:
      unmapBuffer();
      return 0;
    case NCTL_SET_JAVA_EVENTS:
      gJavaEvents = (arg1 != 0);
      return 0;
    case NCTL_CHECK_PROVIDER:
      return (arg1 == PROVIDER_API_VERSION_1_0) ? 0 : 1;
    case NCTL_UPDATE_HMT_POS:
    case NCTL_SYNC_HEAD:
      return gBuffer ? readSample(env, gBuffer->head, data) : E_NOT_MAPPED;
    case NCTL_UPDATE_CTRL_POS:
    case NCTL_SYNC_CONTROLLER:
      if (arg1 < 0 || arg1 > 1) {
        return E_BAD_ARGUMENT;
      }
      return gBuffer ? readSample(env, gBuffer->controller[arg1], data) : E_NOT_MAPPED;
    case NCTL_POLL_EVENTS:
      return gBuffer ? pollEvents(env, thiz) : E_NOT_MAPPED;
    case NCTL_CHECK_KSENSOR:
      return gBuffer ? checkKSensor(env, static_cast<jfloatArray>(data)) : E_NOT_MAPPED;
  }
  return E_UNKNOWN_REQUEST;
}
