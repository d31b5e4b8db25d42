/*
 * Stand-in for the game engine, libclient.so, which is not in this repository. It implements
 * every native method that the app's Java classes declare. Each one hands its class, method and
 * arguments to com.evrevel.engine.Engine.call (stubs/java), which records the call where tests
 * and the start read it, and returns the engine's answer to a query from Engine.answers.
 */
#include <jni.h>
#include <stdarg.h>

static jobject call(JNIEnv *e, const char *name, int n, ...)
{
    jclass engine = (*e)->FindClass(e, "com/evrevel/engine/Engine");
    jmethodID method = (*e)->GetStaticMethodID(e, engine, "call", "(Ljava/lang/String;[Ljava/lang/Object;)Ljava/lang/Object;");
    jobjectArray args = (*e)->NewObjectArray(e, n, (*e)->FindClass(e, "java/lang/Object"), NULL);
    va_list list;
    va_start(list, n);
    for (int i = 0; i < n; i++)
        (*e)->SetObjectArrayElement(e, args, i, va_arg(list, jobject));
    va_end(list);
    return (*e)->CallStaticObjectMethod(e, engine, method, (*e)->NewStringUTF(e, name), args);
}

static jobject box(JNIEnv *e, const char *class, const char *signature, jvalue value)
{
    jclass boxed = (*e)->FindClass(e, class);
    return (*e)->CallStaticObjectMethodA(e, boxed, (*e)->GetStaticMethodID(e, boxed, "valueOf", signature), &value);
}
static jobject I(JNIEnv *e, jint v) { return box(e, "java/lang/Integer", "(I)Ljava/lang/Integer;", (jvalue){ .i = v }); }
static jobject J(JNIEnv *e, jlong v) { return box(e, "java/lang/Long", "(J)Ljava/lang/Long;", (jvalue){ .j = v }); }
static jobject F(JNIEnv *e, jfloat v) { return box(e, "java/lang/Float", "(F)Ljava/lang/Float;", (jvalue){ .f = v }); }
static jobject Z(JNIEnv *e, jboolean v) { return box(e, "java/lang/Boolean", "(Z)Ljava/lang/Boolean;", (jvalue){ .z = v }); }

static jboolean asZ(JNIEnv *e, jobject o)
{
    return o ? (*e)->CallBooleanMethod(e, o, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Boolean"), "booleanValue", "()Z")) : JNI_FALSE;
}
static jint asI(JNIEnv *e, jobject o)
{
    return o ? (*e)->CallIntMethod(e, o, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Number"), "intValue", "()I")) : 0;
}
static jlong asJ(JNIEnv *e, jobject o)
{
    return o ? (*e)->CallLongMethod(e, o, (*e)->GetMethodID(e, (*e)->FindClass(e, "java/lang/Number"), "longValue", "()J")) : 0;
}

/* FN opens the native method of com.evrevel.CLS (XFN: of com.evrevel.ext.CLS); `name` is "CLS.M". */
#define FN(ret, cls, m, ...) JNIEXPORT ret JNICALL Java_com_evrevel_##cls##_##m(JNIEnv *e, jobject self, ##__VA_ARGS__) { const char *name = #cls "." #m;
#define XFN(ret, cls, m, ...) JNIEXPORT ret JNICALL Java_com_evrevel_ext_##cls##_##m(JNIEnv *e, jobject self, ##__VA_ARGS__) { const char *name = #cls "." #m;

/* Application */
FN(jboolean, Application, isFinal) return asZ(e, call(e, name, 0)); }
FN(jboolean, Application, isStaging) return asZ(e, call(e, name, 0)); }
FN(jboolean, Application, isQA) return asZ(e, call(e, name, 0)); }
FN(void, Application, onDialogCallback, jint id) call(e, name, 1, I(e, id)); }

/* Activity */
FN(void, Activity, setRelativeMargin, jint h1, jint v1, jint h2, jint v2) call(e, name, 4, I(e, h1), I(e, v1), I(e, h2), I(e, v2)); }
FN(void, Activity, pruneMemory, jboolean ui) call(e, name, 1, Z(e, ui)); }
FN(void, Activity, openURL, jstring address, jint id) call(e, name, 2, address, I(e, id)); }
FN(void, Activity, onFocusChanged, jboolean yes) call(e, name, 1, Z(e, yes)); }

/* GLSurfaceView */
FN(void, GLSurfaceView, createSurface, jobject surface, jint w, jint h) call(e, name, 3, surface, I(e, w), I(e, h)); }
FN(void, GLSurfaceView, beginTouch, jint id, jfloat x, jfloat y) call(e, name, 3, I(e, id), F(e, x), F(e, y)); }
FN(void, GLSurfaceView, endTouch, jint id, jfloat x, jfloat y) call(e, name, 3, I(e, id), F(e, x), F(e, y)); }
FN(void, GLSurfaceView, moveTouches, jintArray ids, jfloatArray x, jfloatArray y) call(e, name, 3, ids, x, y); }
FN(void, GLSurfaceView, cancelTouches, jintArray ids, jfloatArray x, jfloatArray y) call(e, name, 3, ids, x, y); }
FN(void, GLSurfaceView, destroySurface) call(e, name, 0); }
FN(void, GLSurfaceView, start) call(e, name, 0); }
FN(void, GLSurfaceView, suspend) call(e, name, 0); }
FN(jboolean, GLSurfaceView, resume) return asZ(e, call(e, name, 0)); }
FN(void, GLSurfaceView, back) call(e, name, 0); }
FN(void, GLSurfaceView, becomeActive) call(e, name, 0); }
FN(void, GLSurfaceView, resignActive) call(e, name, 0); }
FN(void, GLSurfaceView, destroy) call(e, name, 0); }
FN(void, GLSurfaceView, forceStopBackgroundTask, jlong task) call(e, name, 1, J(e, task)); }
FN(jboolean, GLSurfaceView, isExtracted) return asZ(e, call(e, name, 0)); }
FN(jint, GLSurfaceView, currentExtractedBytes) return asI(e, call(e, name, 0)); }
FN(jint, GLSurfaceView, totalExtractedBytes) return asI(e, call(e, name, 0)); }
FN(jboolean, GLSurfaceView, isPortrait) return asZ(e, call(e, name, 0)); }

/* Loading, MessageView, AudioHelper, TextView */
FN(jboolean, Loading, isLagging) return asZ(e, call(e, name, 0)); }
FN(void, MessageView, onClose, jlong action) call(e, name, 1, J(e, action)); }
FN(void, AudioHelper, suspendMusicPlayback) call(e, name, 0); }
FN(void, AudioHelper, resumeMusicPlayback) call(e, name, 0); }
FN(void, TextView, changed, jint id, jstring text) call(e, name, 2, I(e, id), text); }
FN(void, TextView, enterKey, jint id) call(e, name, 1, I(e, id)); }

/* Browser, Video */
FN(void, Browser, onError, jlong action, jint code) call(e, name, 2, J(e, action), I(e, code)); }
FN(void, Browser, onHidden, jlong action) call(e, name, 1, J(e, action)); }
FN(void, Browser, onHide) call(e, name, 0); }
FN(void, Browser, onShown) call(e, name, 0); }
FN(void, Video, onShow, jlong action) call(e, name, 1, J(e, action)); }
FN(void, Video, onHide) call(e, name, 0); }

/* Helper, Notifications */
FN(jstring, Helper, getLoggerString) return (jstring)call(e, name, 0); }
FN(jstring, Helper, getCrashMessage) return (jstring)call(e, name, 0); }
FN(void, Helper, setAdid, jstring adid) call(e, name, 1, adid); }
FN(void, Helper, onRunOnUiThread, jlong id) call(e, name, 1, J(e, id)); }
FN(void, Helper, isConnectedChanged, jint type) call(e, name, 1, I(e, type)); }
FN(jlong, Helper, getCrashUserId) return asJ(e, call(e, name, 0)); }
FN(jlong, Helper, getCrashRealmId) return asJ(e, call(e, name, 0)); }
FN(void, Helper, onGetPhoneContacts, jlong data, jobjectArray names, jobjectArray numbers) call(e, name, 3, J(e, data), names, numbers); }
FN(void, Helper, onGetEmailContacts, jlong data, jobjectArray names, jobjectArray emails) call(e, name, 3, J(e, data), names, emails); }
FN(void, Notifications, setToken, jstring token) call(e, name, 1, token); }

/* Store */
FN(void, Store, onGetProducts, jlong action, jobjectArray ids, jobjectArray prices, jlongArray millis, jobjectArray currencies) call(e, name, 5, J(e, action), ids, prices, millis, currencies); }
FN(void, Store, onGetProductsError, jlong action, jint code) call(e, name, 2, J(e, action), I(e, code)); }
FN(void, Store, onPurchase, jlong action, jstring orderId, jstring token, jstring data, jstring signature) call(e, name, 5, J(e, action), orderId, token, data, signature); }
FN(void, Store, onPurchaseCancelled, jlong action) call(e, name, 1, J(e, action)); }
FN(void, Store, onPurchaseError, jlong action, jint code) call(e, name, 2, J(e, action), I(e, code)); }
FN(void, Store, purchaseSucceeded, jstring id, jstring orderId, jstring token, jstring data, jstring signature) call(e, name, 5, id, orderId, token, data, signature); }
FN(void, Store, destroyPurchaseAction, jlong action) call(e, name, 1, J(e, action)); }

/* ext */
XFN(void, AppCenter, startBreakpad, jstring path) call(e, name, 1, path); }
XFN(void, AppCenter, setCrash, jstring errorId, jstring installId, jint time, jstring version) call(e, name, 4, errorId, installId, I(e, time), version); }
XFN(void, IronSource, onError, jlong action, jint code) call(e, name, 2, J(e, action), I(e, code)); }
XFN(void, IronSource, onClosed, jlong action) call(e, name, 1, J(e, action)); }
XFN(void, IronSource, setIsRewardedVideoReady, jboolean status) call(e, name, 1, Z(e, status)); }
XFN(void, Facebook, onLogIn, jlong action, jstring userId, jstring token) call(e, name, 3, J(e, action), userId, token); }
XFN(void, Facebook, onLogInCancelled, jlong action) call(e, name, 1, J(e, action)); }
XFN(void, Facebook, onLogInError, jlong action, jint code) call(e, name, 2, J(e, action), I(e, code)); }
XFN(void, Facebook, onLogOut, jlong action) call(e, name, 1, J(e, action)); }
XFN(void, Facebook, onGetProfileError, jlong action, jint code) call(e, name, 2, J(e, action), I(e, code)); }
XFN(void, Facebook, onGetProfile, jlong action, jstring id, jstring first, jstring last, jstring email, jstring gender, jint minAge, jint maxAge) call(e, name, 8, J(e, action), id, first, last, email, gender, I(e, minAge), I(e, maxAge)); }
XFN(void, Facebook, onGetProfileCancelled, jlong action) call(e, name, 1, J(e, action)); }
