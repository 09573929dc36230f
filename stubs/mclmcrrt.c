/*
 * Stand-in for the MATLAB Runtime 7.11 library libmwmclmcrrt.so.7.11 (runtime/<arch> of the
 * MCR root): the natives of com.mathworks.toolbox.javabuilder.internal.NativeMCR. It keeps the
 * application's state, the MCR instances and the mxArrays in memory; it runs no MATLAB code and
 * shows no figures. stubs/README.md gives its rules and its serialization format.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define FN(name) JNICALL Java_com_mathworks_toolbox_javabuilder_internal_NativeMCR_##name
/* Declares the array at a NativePtr argument; returns ret when reading it raised an exception. */
#define ARG(a, ptr, ret) mxArray *a = arg(env, ptr); if (!a) return ret

enum { UNKNOWN = 0, STRUCT = 2, LOGICAL = 3, CHAR = 4, DOUBLE = 6, SINGLE = 7,
       INT8 = 8, INT16 = 10, INT32 = 12, INT64 = 14, FUNCTION = 16 };

/* The classes with elements: their size and the Java array type that carries them. */
static const struct { int cls; size_t size; const char *sig, *name; } TYPES[] = {
    { DOUBLE, 8, "[D", "double[]" }, { SINGLE, 4, "[F", "float[]" }, { INT8, 1, "[B", "byte[]" },
    { INT16, 2, "[S", "short[]" }, { INT32, 4, "[I", "int[]" }, { INT64, 8, "[J", "long[]" },
    { CHAR, 2, "[C", "char[]" }, { LOGICAL, 1, "[Z", "boolean[]" } };
static const char NO_DATA[] = "The array has no numeric, char or logical data";

typedef struct mxArray {
    int cls, ndim;
    jint *dims;
    size_t numel;
    void *data;              /* the elements; for FUNCTION the handle's text, NUL-terminated */
    int nfields;
    char **names;
    struct mxArray **fields; /* numel * nfields values, fields varying fastest; NULL is empty */
} mxArray;

static jint emptyDims[2];
static mxArray EMPTY = { UNKNOWN, 2, emptyDims }; /* what the NULL pointer stands for */

static jclass ptrClass;
static jmethodID ptrGet, ptrInit;
static jfieldID ptrAddress;

static void *fail(JNIEnv *env, const char *cls, const char *message)
{
    char name[64];
    snprintf(name, sizeof name, "java/lang/%s", cls);
    (*env)->ThrowNew(env, (*env)->FindClass(env, name), message);
    return NULL;
}

static int typeOf(int cls)
{
    int t;
    for (t = 0; t < (int)(sizeof TYPES / sizeof TYPES[0]); t++)
        if (TYPES[t].cls == cls)
            return t;
    return -1;
}

static size_t elemSize(int cls)
{
    return typeOf(cls) < 0 ? 0 : TYPES[typeOf(cls)].size;
}

/* The number of elements, or -1 for a negative dimension or more than a Java int counts. */
static long long countElements(int ndim, const jint *dims)
{
    long long numel = 1;
    int i;
    for (i = 0; i < ndim; i++) {
        if (dims[i] < 0)
            return -1;
        numel *= dims[i];
        if (numel > INT32_MAX)
            return -1;
    }
    return numel;
}

static void destroy(mxArray *a)
{
    size_t i;
    if (!a || a == &EMPTY)
        return;
    for (i = 0; a->fields && i < a->numel * a->nfields; i++)
        destroy(a->fields[i]);
    for (i = 0; a->names && i < (size_t)a->nfields; i++)
        free(a->names[i]);
    free(a->names);
    free(a->fields);
    free(a->data);
    free(a->dims);
    free(a);
}

/* A new zero-filled array (dims padded to 2), or NULL for bad dims or no memory. */
static mxArray *newArray(int cls, int ndim, const jint *dims, int nfields)
{
    long long numel = countElements(ndim, dims);
    mxArray *a;
    int i;
    if (numel < 0 || !(a = calloc(1, sizeof *a)))
        return NULL;
    a->cls = cls;
    a->ndim = ndim < 2 ? 2 : ndim;
    a->numel = (size_t)numel;
    a->nfields = nfields;
    a->dims = malloc(a->ndim * sizeof(jint));
    for (i = 0; a->dims && i < a->ndim; i++)
        a->dims[i] = i < ndim ? dims[i] : 1;
    if (cls == STRUCT) {
        a->names = calloc(nfields + 1, sizeof(char *));
        a->fields = calloc(a->numel * nfields + 1, sizeof(mxArray *));
    } else if (cls != FUNCTION) {
        a->data = calloc(a->numel + 1, elemSize(cls));
    }
    if (!a->dims || (cls == STRUCT ? !a->names || !a->fields : cls != FUNCTION && !a->data)) {
        destroy(a);
        return NULL;
    }
    return a;
}

static int nonZero(const mxArray *a, size_t i)
{
    size_t size = elemSize(a->cls), k;
    const char *e = (const char *)a->data + i * size;
    if (a->cls == DOUBLE)
        return *(const double *)e != 0;
    if (a->cls == SINGLE)
        return *(const float *)e != 0;
    for (k = 0; k < size; k++)
        if (e[k])
            return 1;
    return 0;
}

/* Growing byte buffer. */
typedef struct { unsigned char *p; size_t len, cap; } Buf;

static void put(Buf *b, const void *src, size_t n)
{
    if (b->len + n > b->cap) {
        b->cap = 2 * (b->len + n) + 64;
        b->p = realloc(b->p, b->cap);
        if (!b->p)
            abort();
    }
    memcpy(b->p + b->len, src, n);
    b->len += n;
}

static void putInt(Buf *b, int32_t v) { put(b, &v, 4); }
static void putText(Buf *b, const char *s) { put(b, s, strlen(s)); }

/* The format of stubs/README.md; the NULL array is no bytes at all. */
static void serialize(Buf *b, const mxArray *a)
{
    size_t i;
    unsigned char present;
    if (a == &EMPTY)
        return;
    putInt(b, a->cls);
    putInt(b, a->ndim);
    put(b, a->dims, a->ndim * sizeof(jint));
    if (a->cls == FUNCTION) {
        putInt(b, (int32_t)strlen(a->data));
        putText(b, a->data);
    } else if (a->cls == STRUCT) {
        putInt(b, a->nfields);
        for (i = 0; i < (size_t)a->nfields; i++) {
            putInt(b, (int32_t)strlen(a->names[i]));
            putText(b, a->names[i]);
        }
        for (i = 0; i < a->numel * a->nfields; i++) {
            present = a->fields[i] != NULL;
            put(b, &present, 1);
            if (present)
                serialize(b, a->fields[i]);
        }
    } else {
        put(b, a->data, a->numel * elemSize(a->cls));
    }
}

typedef struct { const unsigned char *p; size_t len, pos; int bad; } Reader;

static int take(Reader *r, void *dst, size_t n)
{
    if (r->bad || n > r->len - r->pos)
        return !(r->bad = 1);
    memcpy(dst, r->p + r->pos, n);
    r->pos += n;
    return 1;
}

static int32_t takeInt(Reader *r)
{
    int32_t v = 0;
    take(r, &v, 4);
    return v;
}

static char *takeText(Reader *r)
{
    int32_t n = takeInt(r);
    char *s;
    if (r->bad || n < 0 || (size_t)n > r->len - r->pos || !(s = malloc(n + 1)))
        return (r->bad = 1), NULL;
    take(r, s, n);
    s[n] = 0;
    return s;
}

/* Reads one array; sets r->bad (and returns NULL) on bytes of no array. */
static mxArray *deserialize(Reader *r, int depth)
{
    jint dims[32];
    int cls = takeInt(r), ndim = takeInt(r), nfields = 0, i;
    long long numel;
    size_t need, k;
    mxArray *a;
    if (r->bad || depth > 1000 || ndim < 2 || ndim > 32
        || (cls != STRUCT && cls != FUNCTION && typeOf(cls) < 0))
        return (r->bad = 1), NULL;
    for (i = 0; i < ndim; i++)
        dims[i] = takeInt(r);
    if (cls == STRUCT)
        nfields = takeInt(r);
    numel = countElements(ndim, dims);
    /* Each element takes room in the bytes: refuse sizes the bytes can't hold. */
    need = cls == STRUCT ? (size_t)numel * (size_t)nfields : (size_t)numel * elemSize(cls);
    if (r->bad || numel < 0 || nfields < 0 || (size_t)nfields > r->len - r->pos || need > r->len - r->pos
        || !(a = newArray(cls, ndim, dims, nfields)))
        return (r->bad = 1), NULL;
    if (cls == FUNCTION) {
        a->data = takeText(r);
    } else if (cls == STRUCT) {
        for (i = 0; i < nfields && !r->bad; i++)
            a->names[i] = takeText(r);
        for (k = 0; k < need && !r->bad; k++) {
            unsigned char present = 0;
            if (take(r, &present, 1) && present)
                a->fields[k] = deserialize(r, depth + 1);
        }
    } else {
        take(r, a->data, need);
    }
    if (r->bad) {
        destroy(a);
        return NULL;
    }
    return a;
}

static mxArray *duplicate(const mxArray *a)
{
    Buf b = { 0 };
    Reader r;
    mxArray *copy;
    if (a == &EMPTY)
        return NULL;
    serialize(&b, a);
    r = (Reader){ b.p, b.len, 0, 0 };
    copy = deserialize(&r, 0);
    free(b.p);
    return copy;
}

/* memcmp-like order of the serialized arrays. */
static int compare(const mxArray *a, const mxArray *b)
{
    Buf x = { 0 }, y = { 0 };
    int c;
    serialize(&x, a);
    serialize(&y, b);
    c = memcmp(x.p ? x.p : (unsigned char *)"", y.p ? y.p : (unsigned char *)"", x.len < y.len ? x.len : y.len);
    if (!c)
        c = (x.len > y.len) - (x.len < y.len);
    free(x.p);
    free(y.p);
    return (c > 0) - (c < 0);
}

/* Appends a UTF-16 unit in modified UTF-8, as NewStringUTF reads it. */
static void putChar(Buf *b, jchar c)
{
    unsigned char u[3];
    if (c && c < 0x80) {
        u[0] = (unsigned char)c;
        put(b, u, 1);
    } else if (c < 0x800) {
        u[0] = 0xC0 | (c >> 6);
        u[1] = 0x80 | (c & 0x3F);
        put(b, u, 2);
    } else {
        u[0] = 0xE0 | (c >> 12);
        u[1] = 0x80 | ((c >> 6) & 0x3F);
        u[2] = 0x80 | (c & 0x3F);
        put(b, u, 3);
    }
}

/* The text of an array: a char array's rows, a numeric or logical array's rows of numbers,
   a struct's size and fields, a function handle's text, or [] for an empty array. */
static void display(Buf *b, const mxArray *a)
{
    size_t rows = a->dims[0], cols = rows ? a->numel / rows : 0, size = elemSize(a->cls), i, j;
    char num[40];
    if (a->cls == FUNCTION) {
        putText(b, a->data);
    } else if (a->cls == STRUCT) {
        for (i = 0; i < (size_t)a->ndim; i++) {
            snprintf(num, sizeof num, i ? "x%d" : "%d", (int)a->dims[i]);
            putText(b, num);
        }
        putText(b, " struct array with fields:");
        for (i = 0; i < (size_t)a->nfields; i++) {
            putText(b, "\n    ");
            putText(b, a->names[i]);
        }
    } else if (a->cls == UNKNOWN || (a->numel == 0 && a->cls != CHAR)) {
        putText(b, "[]");
    } else {
        for (i = 0; i < rows; i++) {
            if (i)
                putText(b, "\n");
            for (j = 0; j < cols; j++) {
                const char *e = (const char *)a->data + (j * rows + i) * size;
                if (a->cls == CHAR) {
                    putChar(b, *(const jchar *)e);
                    continue;
                }
                switch (a->cls) {
                case DOUBLE: snprintf(num, sizeof num, "%g", *(const double *)e); break;
                case SINGLE: snprintf(num, sizeof num, "%g", *(const float *)e); break;
                case INT8: snprintf(num, sizeof num, "%d", *(const jbyte *)e); break;
                case INT16: snprintf(num, sizeof num, "%d", *(const jshort *)e); break;
                case INT32: snprintf(num, sizeof num, "%d", (int)*(const jint *)e); break;
                case INT64: snprintf(num, sizeof num, "%lld", (long long)*(const jlong *)e); break;
                default: snprintf(num, sizeof num, "%d", *(const jboolean *)e); break;
                }
                if (j)
                    putText(b, " ");
                putText(b, num);
            }
        }
    }
}

/* Java side. */

static jint onLoad(JavaVM *vm)
{
    JNIEnv *env;
    jclass cls;
    if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK)
        return JNI_ERR;
    cls = (*env)->FindClass(env, "com/mathworks/toolbox/javabuilder/internal/NativePtr");
    if (!cls)
        return JNI_ERR;
    ptrClass = (*env)->NewGlobalRef(env, cls);
    ptrGet = (*env)->GetMethodID(env, cls, "get", "()J");
    ptrInit = (*env)->GetMethodID(env, cls, "<init>", "()V");
    ptrAddress = (*env)->GetFieldID(env, cls, "fAddress", "J");
    return JNI_VERSION_1_6;
}

/* Called by System.load, or through DynamicLibraryUtils under the class's own name. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) { return onLoad(vm); }
JNIEXPORT jint JNICALL JNI_com_mathworks_toolbox_javabuilder_internal_NativeMCR_OnLoad(JavaVM *vm, void *reserved)
{
    return onLoad(vm);
}

/* The array at a NativePtr's address, read through its virtual get(); &EMPTY for the NULL
   address; NULL when an exception is raised (a disposed array, a null argument). */
static mxArray *arg(JNIEnv *env, jobject ptr)
{
    jlong address;
    if (!ptr)
        return fail(env, "NullPointerException", "null array");
    address = (*env)->CallLongMethod(env, ptr, ptrGet);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    return address ? (mxArray *)(intptr_t)address : &EMPTY;
}

static jobject toJava(JNIEnv *env, mxArray *a)
{
    jobject ptr = (*env)->NewObject(env, ptrClass, ptrInit);
    if (ptr)
        (*env)->SetLongField(env, ptr, ptrAddress, (jlong)(intptr_t)a);
    return ptr;
}

static mxArray *create(JNIEnv *env, jintArray dims, int cls, int nfields)
{
    jint d[32];
    jsize n;
    mxArray *a;
    if (!dims)
        return fail(env, "NullPointerException", "null dimensions");
    n = (*env)->GetArrayLength(env, dims);
    if (n > 32)
        return fail(env, "IllegalArgumentException", "More than 32 dimensions");
    (*env)->GetIntArrayRegion(env, dims, 0, n, d);
    if (!(a = newArray(cls, n, d, nfields)))
        return fail(env, "IllegalArgumentException", "Dimensions negative or too large");
    return a;
}

/* Application state. */
static int initialized, jvmEnabled = 1, noDisplay;
static char *logFile;
static jobject printHandlers[2];

typedef struct { jobject out, err; int running; } Instance;
static Instance *instances;
static jlong instanceCount;

static jobject ref(JNIEnv *env, jobject o) { return o ? (*env)->NewGlobalRef(env, o) : NULL; }
static void unref(JNIEnv *env, jobject o) { if (o) (*env)->DeleteGlobalRef(env, o); }

/* Accepts -nojvm, -nodisplay and -logfile NAME; refuses anything else, changing nothing. */
JNIEXPORT jboolean FN(mclInitializeApplication)(JNIEnv *env, jobject self, jobjectArray options)
{
    int jvm = 1, nodisplay = 0, ok = 1;
    char *log = NULL;
    jsize n = options ? (*env)->GetArrayLength(env, options) : 0, i;
    for (i = 0; i < n && ok; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, options, i);
        jstring next = i + 1 < n ? (*env)->GetObjectArrayElement(env, options, i + 1) : NULL;
        const char *opt = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
        if (!opt) {
            ok = 0;
        } else if (!strcmp(opt, "-nojvm")) {
            jvm = 0;
        } else if (!strcmp(opt, "-nodisplay")) {
            nodisplay = 1;
        } else if (!strcmp(opt, "-logfile") && next) {
            const char *name = (*env)->GetStringUTFChars(env, next, NULL);
            free(log);
            log = strdup(name);
            (*env)->ReleaseStringUTFChars(env, next, name);
            i++;
        } else {
            ok = 0;
        }
        if (opt)
            (*env)->ReleaseStringUTFChars(env, s, opt);
    }
    if (!ok) {
        free(log);
        return JNI_FALSE;
    }
    initialized = 1;
    jvmEnabled = jvm;
    noDisplay = nodisplay;
    free(logFile);
    logFile = log;
    return JNI_TRUE;
}

JNIEXPORT jboolean FN(mclIsMCRInitialized)(JNIEnv *env, jobject self) { return initialized; }
JNIEXPORT jboolean FN(mclIsJVMEnabled)(JNIEnv *env, jobject self) { return jvmEnabled; }
JNIEXPORT jboolean FN(mclIsNoDisplaySet)(JNIEnv *env, jobject self) { return noDisplay; }

JNIEXPORT jstring FN(mclGetLogFileName)(JNIEnv *env, jobject self)
{
    return (*env)->NewStringUTF(env, logFile ? logFile : "");
}

/* Kept for the output of MATLAB code, which the stand-in does not run. */
JNIEXPORT void FN(mclSetDefaultPrintHandlers)(JNIEnv *env, jobject self, jobject out, jobject err)
{
    unref(env, printHandlers[0]);
    unref(env, printHandlers[1]);
    printHandlers[0] = ref(env, out);
    printHandlers[1] = ref(env, err);
}

JNIEXPORT jlong FN(mclCreateInstance)(JNIEnv *env, jobject self, jobject out, jobject err)
{
    Instance *grown = realloc(instances, (instanceCount + 1) * sizeof *instances);
    if (!grown)
        return fail(env, "OutOfMemoryError", "No memory for an MCR instance"), 0;
    instances = grown;
    instances[instanceCount] = (Instance){ ref(env, out), ref(env, err), 1 };
    return ++instanceCount;
}

static Instance *running(JNIEnv *env, jlong id)
{
    if (id < 1 || id > instanceCount || !instances[id - 1].running)
        return fail(env, "IllegalStateException", "The MCR instance is not running");
    return &instances[id - 1];
}

JNIEXPORT void FN(mclTerminateInstance)(JNIEnv *env, jobject self, jlong id)
{
    Instance *instance = running(env, id);
    if (instance) {
        unref(env, instance->out);
        unref(env, instance->err);
        instance->running = 0;
    }
}

/* No figures are shown, so a running instance has none to wait for. */
JNIEXPORT void FN(mclWaitForFiguresToDie)(JNIEnv *env, jobject self, jlong id)
{
    running(env, id);
}

/* Arrays. */

JNIEXPORT jobject FN(mxCreateStructArray)(JNIEnv *env, jobject self, jintArray dims, jobjectArray names)
{
    jsize n = names ? (*env)->GetArrayLength(env, names) : 0, i;
    mxArray *a;
    if (!names)
        return fail(env, "NullPointerException", "null field names");
    if (!(a = create(env, dims, STRUCT, n)))
        return NULL;
    for (i = 0; i < n; i++) {
        jstring s = (*env)->GetObjectArrayElement(env, names, i);
        const char *name;
        if (!s) {
            destroy(a);
            return fail(env, "NullPointerException", "null field name");
        }
        name = (*env)->GetStringUTFChars(env, s, NULL);
        a->names[i] = strdup(name);
        (*env)->ReleaseStringUTFChars(env, s, name);
    }
    return toJava(env, a);
}

JNIEXPORT jobject FN(mxCreateNumericArray)(JNIEnv *env, jobject self, jintArray dims, jint cls)
{
    mxArray *a;
    if (typeOf(cls) < 0)
        return fail(env, "IllegalArgumentException", "Not a numeric, char or logical class");
    a = create(env, dims, cls, 0);
    return a ? toJava(env, a) : NULL;
}

JNIEXPORT jobject FN(mxGetData)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    int t = typeOf(a->cls);
    jsize n = (jsize)a->numel;
    jarray data;
    void *dst;
    if (t < 0)
        return fail(env, "IllegalArgumentException", NO_DATA);
    switch (TYPES[t].sig[1]) {
    case 'D': data = (*env)->NewDoubleArray(env, n); break;
    case 'F': data = (*env)->NewFloatArray(env, n); break;
    case 'B': data = (*env)->NewByteArray(env, n); break;
    case 'S': data = (*env)->NewShortArray(env, n); break;
    case 'I': data = (*env)->NewIntArray(env, n); break;
    case 'J': data = (*env)->NewLongArray(env, n); break;
    case 'C': data = (*env)->NewCharArray(env, n); break;
    default: data = (*env)->NewBooleanArray(env, n); break;
    }
    if (!data || !(dst = (*env)->GetPrimitiveArrayCritical(env, data, NULL)))
        return NULL;
    memcpy(dst, a->data, a->numel * TYPES[t].size);
    (*env)->ReleasePrimitiveArrayCritical(env, data, dst, 0);
    return data;
}

JNIEXPORT void FN(mxSetData)(JNIEnv *env, jobject self, jobject ptr, jobject data)
{
    ARG(a, ptr, );
    int t = typeOf(a->cls);
    char message[96];
    void *src;
    if (t < 0) {
        fail(env, "IllegalArgumentException", NO_DATA);
        return;
    }
    if (!data || !(*env)->IsInstanceOf(env, data, (*env)->FindClass(env, TYPES[t].sig))
        || (size_t)(*env)->GetArrayLength(env, data) != a->numel) {
        snprintf(message, sizeof message, "The data must be a %s of %zu elements", TYPES[t].name, a->numel);
        fail(env, "IllegalArgumentException", message);
        return;
    }
    if (!(src = (*env)->GetPrimitiveArrayCritical(env, data, NULL)))
        return;
    memcpy(a->data, src, a->numel * TYPES[t].size);
    (*env)->ReleasePrimitiveArrayCritical(env, data, src, JNI_ABORT);
}

static mxArray **fieldAt(JNIEnv *env, mxArray *a, jint index, jint field)
{
    if (a->cls != STRUCT)
        return fail(env, "IllegalArgumentException", "Not a struct array");
    if (index < 0 || (size_t)index >= a->numel || field < 0 || field >= a->nfields)
        return fail(env, "IndexOutOfBoundsException", "Struct element or field number out of range");
    return &a->fields[(size_t)index * a->nfields + field];
}

JNIEXPORT jobject FN(mxGetFieldByNumber)(JNIEnv *env, jobject self, jobject ptr, jint index, jint field)
{
    ARG(a, ptr, NULL);
    mxArray **slot = fieldAt(env, a, index, field);
    return slot ? toJava(env, *slot) : NULL;
}

JNIEXPORT void FN(mxSetFieldByNumber)(JNIEnv *env, jobject self, jobject ptr, jint index, jint field, jobject value)
{
    ARG(a, ptr, );
    ARG(v, value, );
    mxArray **slot = fieldAt(env, a, index, field);
    if (!slot) {
        destroy(v); /* taken over all the same */
        return;
    }
    destroy(*slot);
    *slot = v == &EMPTY ? NULL : v;
}

JNIEXPORT jint FN(mxGetClassID)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return a->cls; }
JNIEXPORT jint FN(mxGetNumberOfDimensions)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return a->ndim; }
JNIEXPORT jint FN(mxGetNumberOfElements)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return (jint)a->numel; }
JNIEXPORT jboolean FN(mxIsEmpty)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return a->numel == 0; }
JNIEXPORT jboolean FN(mxIsSparse)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return JNI_FALSE; }
JNIEXPORT jint FN(mxGetAllocatedNonZeros)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return (jint)a->numel; }
JNIEXPORT jint FN(mxGetNumberOfFields)(JNIEnv *env, jobject self, jobject ptr) { ARG(a, ptr, 0); return a->nfields; }

JNIEXPORT jintArray FN(mxGetDimensions)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    jintArray dims = (*env)->NewIntArray(env, a->ndim);
    if (dims)
        (*env)->SetIntArrayRegion(env, dims, 0, a->ndim, a->dims);
    return dims;
}

/* Counted from the data; every element of an array of another class counts. */
JNIEXPORT jint FN(mxGetNumberOfNonZeros)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, 0);
    size_t i, count = 0;
    if (typeOf(a->cls) < 0)
        return (jint)a->numel;
    for (i = 0; i < a->numel; i++)
        count += nonZero(a, i);
    return (jint)count;
}

JNIEXPORT jobjectArray FN(mxGetFieldNames)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    jobjectArray names = (*env)->NewObjectArray(env, a->nfields, (*env)->FindClass(env, "java/lang/String"), NULL);
    int i;
    for (i = 0; names && i < a->nfields; i++)
        (*env)->SetObjectArrayElement(env, names, i, (*env)->NewStringUTF(env, a->names[i]));
    return names;
}

JNIEXPORT jint FN(mxGetFieldNumber)(JNIEnv *env, jobject self, jobject ptr, jstring name)
{
    ARG(a, ptr, -1);
    const char *s;
    int i, found = -1;
    if (!name)
        return -1;
    s = (*env)->GetStringUTFChars(env, name, NULL);
    for (i = 0; i < a->nfields && found < 0; i++)
        if (!strcmp(a->names[i], s))
            found = i;
    (*env)->ReleaseStringUTFChars(env, name, s);
    return found;
}

JNIEXPORT jstring FN(mxArrayToString)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    Buf b = { 0 };
    jstring text;
    display(&b, a);
    put(&b, "", 1);
    text = (*env)->NewStringUTF(env, (const char *)b.p);
    free(b.p);
    return text;
}

JNIEXPORT jboolean FN(mxIsIdentical)(JNIEnv *env, jobject self, jobject ptr, jobject other)
{
    ARG(a, ptr, 0);
    ARG(o, other, 0);
    return compare(a, o) == 0;
}

JNIEXPORT jint FN(mxCompareArray)(JNIEnv *env, jobject self, jobject ptr, jobject other)
{
    ARG(a, ptr, 0);
    ARG(o, other, 0);
    return compare(a, o);
}

/* FNV-1a of the serialized array. */
JNIEXPORT jint FN(mxGetHashValue)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, 0);
    Buf b = { 0 };
    uint32_t hash = 2166136261u;
    size_t i;
    serialize(&b, a);
    for (i = 0; i < b.len; i++)
        hash = (hash ^ b.p[i]) * 16777619u;
    free(b.p);
    return (jint)hash;
}

JNIEXPORT jobject FN(mxDuplicateArray)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    return toJava(env, duplicate(a));
}

/* A full copy serves as the shared copy. */
JNIEXPORT jobject FN(mxCreateSharedCopy)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    return toJava(env, duplicate(a));
}

JNIEXPORT jbyteArray FN(mxSerialize)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, NULL);
    Buf b = { 0 };
    jbyteArray bytes;
    serialize(&b, a);
    bytes = (*env)->NewByteArray(env, (jsize)b.len);
    if (bytes)
        (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)b.len, (const jbyte *)b.p);
    free(b.p);
    return bytes;
}

JNIEXPORT jobject FN(mxDeserialize)(JNIEnv *env, jobject self, jbyteArray data)
{
    Reader r = { 0 };
    mxArray *a = NULL;
    jbyte *bytes;
    if (!data)
        return fail(env, "NullPointerException", "null data");
    r.len = (size_t)(*env)->GetArrayLength(env, data);
    if (r.len) {
        bytes = (*env)->GetByteArrayElements(env, data, NULL);
        r.p = (const unsigned char *)bytes;
        a = deserialize(&r, 0);
        (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
        if (r.pos != r.len && !r.bad) {
            destroy(a);
            r.bad = 1;
        }
        if (r.bad)
            return fail(env, "IllegalArgumentException", "The bytes are not a serialized array");
    }
    return toJava(env, a);
}

JNIEXPORT void FN(mxDestroyArray)(JNIEnv *env, jobject self, jobject ptr)
{
    ARG(a, ptr, );
    destroy(a);
}
