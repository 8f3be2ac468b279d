/*
 * A stand-in for the native mail engine libaurora_mail_client.so. It exports the two JNI functions of
 * io.github.quatetix.mail.NativeMail (a Kotlin object, so they are instance methods) and hands each call to the
 * static Java methods of stubs.engine.MailEngine, which do the work. A Java exception is left pending and
 * NULL returned, so it surfaces in the caller.
 */
#include <jni.h>

static jclass engine(JNIEnv *env) {
    /* Inside a native method FindClass uses the loader of NativeMail, which also holds the stub classes. */
    return (*env)->FindClass(env, "stubs/engine/MailEngine");
}

JNIEXPORT jstring JNICALL
Java_io_github_quatetix_mail_NativeMail_execute(JNIEnv *env, jobject thiz, jstring path, jstring request) {
    jclass type = engine(env);
    if (type == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, type, "execute",
        "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    if (method == NULL) return NULL;
    jstring result = (jstring) (*env)->CallStaticObjectMethod(env, type, method, path, request);
    (*env)->DeleteLocalRef(env, type);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}

JNIEXPORT jstring JNICALL
Java_io_github_quatetix_mail_NativeMail_network(JNIEnv *env, jobject thiz, jstring path, jstring request,
                                                jbyteArray secrets, jbyteArray roots) {
    jclass type = engine(env);
    if (type == NULL) return NULL;
    jmethodID method = (*env)->GetStaticMethodID(env, type, "network",
        "(Ljava/lang/String;Ljava/lang/String;[B[B)Ljava/lang/String;");
    if (method == NULL) return NULL;
    jstring result = (jstring) (*env)->CallStaticObjectMethod(env, type, method, path, request, secrets, roots);
    (*env)->DeleteLocalRef(env, type);
    return (*env)->ExceptionCheck(env) ? NULL : result;
}
