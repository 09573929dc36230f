/*
 * Stand-in for the MCR's dynamic-loader helper, libnativedl (bin/<arch> of the MCR root): the
 * natives of com.mathworks.toolbox.javabuilder.internal.DynamicLibraryUtils, over POSIX dlopen.
 */
#include <dlfcn.h>
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>

#define FN(name) JNICALL Java_com_mathworks_toolbox_javabuilder_internal_DynamicLibraryUtils_##name

static void throwLinkError(JNIEnv *env, const char *message)
{
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsatisfiedLinkError"), message);
}

JNIEXPORT jlong FN(dlopen)(JNIEnv *env, jclass cls, jstring path, jboolean lazy)
{
    const char *file = (*env)->GetStringUTFChars(env, path, NULL);
    void *handle = dlopen(file, lazy ? RTLD_LAZY : RTLD_NOW);
    (*env)->ReleaseStringUTFChars(env, path, file);
    if (!handle)
        throwLinkError(env, dlerror());
    return (jlong)(intptr_t)handle;
}

JNIEXPORT jlong FN(dlsym)(JNIEnv *env, jclass cls, jlong handle, jstring symbol)
{
    const char *name = (*env)->GetStringUTFChars(env, symbol, NULL);
    void *address = dlsym((void *)(intptr_t)handle, name);
    (*env)->ReleaseStringUTFChars(env, symbol, name);
    if (!address)
        throwLinkError(env, dlerror());
    return (jlong)(intptr_t)address;
}

JNIEXPORT void FN(dlclose)(JNIEnv *env, jclass cls, jlong handle)
{
    dlclose((void *)(intptr_t)handle);
}

JNIEXPORT void FN(bindNativeMethods)(JNIEnv *env, jclass cls, jclass type, jobjectArray names,
                                     jobjectArray signs, jlongArray addr)
{
    jsize n = (*env)->GetArrayLength(env, names), i;
    JNINativeMethod *methods = calloc(n ? n : 1, sizeof *methods);
    jstring *strings = calloc(2 * (n ? n : 1), sizeof *strings);
    jlong *pointers = (*env)->GetLongArrayElements(env, addr, NULL);
    for (i = 0; i < n; i++) {
        strings[2 * i] = (*env)->GetObjectArrayElement(env, names, i);
        strings[2 * i + 1] = (*env)->GetObjectArrayElement(env, signs, i);
        methods[i].name = (char *)(*env)->GetStringUTFChars(env, strings[2 * i], NULL);
        methods[i].signature = (char *)(*env)->GetStringUTFChars(env, strings[2 * i + 1], NULL);
        methods[i].fnPtr = (void *)(intptr_t)pointers[i];
    }
    (*env)->RegisterNatives(env, type, methods, n); /* raises NoSuchMethodError on a mismatch */
    for (i = 0; i < n; i++) {
        (*env)->ReleaseStringUTFChars(env, strings[2 * i], methods[i].name);
        (*env)->ReleaseStringUTFChars(env, strings[2 * i + 1], methods[i].signature);
    }
    (*env)->ReleaseLongArrayElements(env, addr, pointers, JNI_ABORT);
    free(strings);
    free(methods);
}

JNIEXPORT jint FN(callOnLoadHandler)(JNIEnv *env, jclass cls, jlong onLoad)
{
    JavaVM *vm;
    (*env)->GetJavaVM(env, &vm);
    return ((jint (*)(JavaVM *, void *))(intptr_t)onLoad)(vm, NULL);
}

JNIEXPORT void FN(callOnUnloadHandler)(JNIEnv *env, jclass cls, jlong onUnload)
{
    JavaVM *vm;
    (*env)->GetJavaVM(env, &vm);
    ((void (*)(JavaVM *, void *))(intptr_t)onUnload)(vm, NULL);
}

/* The JVM here calls native methods by their plain addresses: no prefix, no suffix. */
JNIEXPORT jstring FN(nativeMethodPrefix)(JNIEnv *env, jclass cls, jstring sig, jboolean isStatic)
{
    return (*env)->NewStringUTF(env, "");
}

JNIEXPORT jstring FN(nativeMethodSuffix)(JNIEnv *env, jclass cls, jstring sig, jboolean isStatic)
{
    return (*env)->NewStringUTF(env, "");
}
