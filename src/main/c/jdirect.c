/*
 * JDirect's JNI library: the native half of quicktime.internal.jdirect.
 * On this Linux host the loader (dlopen, dlmopen, dlsym) stands in for dyld,
 * CFBundle, the Code Fragment Manager and LoadLibrary; libffi calls C functions
 * of any signature and makes C function pointers that call Java.
 * An address that Java holds as an int is its 32-bit value zero-extended.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <dlfcn.h>
#include <ffi.h>
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include "CoreFoundation.h"

#define PKG(name)	Java_quicktime_internal_jdirect_##name
#define ADDR(i)		((char *)(uintptr_t)(uint32_t)(i))
#define PTR(l)		((void *)(intptr_t)(l))
#define k2GB		0x80000000u

/* A handle is the address of a pointer-sized master pointer to the data. */
static char *handleData(jint handle)
{
	return *(char **)ADDR(handle);
}

/* ------------------------------------------------------------ Struct */

JNIEXPORT jboolean JNICALL PKG(Struct_isBigEndian)(JNIEnv *env, jclass cls)
{
	union { jshort word; jbyte bytes[2]; } probe = { 1 };
	return probe.bytes[0] == 0;
}

/* ------------------------------------------------------------ Accessor */

#define ACCESS(Name, type) \
JNIEXPORT type JNICALL PKG(Accessor_get##Name##FromPointer)(JNIEnv *env, jclass cls, jint pointer, jint offset) \
	{ type value; memcpy(&value, ADDR(pointer) + offset, sizeof value); return value; } \
JNIEXPORT void JNICALL PKG(Accessor_set##Name##InPointer)(JNIEnv *env, jclass cls, jint pointer, jint offset, type value) \
	{ memcpy(ADDR(pointer) + offset, &value, sizeof value); } \
JNIEXPORT type JNICALL PKG(Accessor_get##Name##FromHandle)(JNIEnv *env, jclass cls, jint handle, jint offset) \
	{ type value; memcpy(&value, handleData(handle) + offset, sizeof value); return value; } \
JNIEXPORT void JNICALL PKG(Accessor_set##Name##InHandle)(JNIEnv *env, jclass cls, jint handle, jint offset, type value) \
	{ memcpy(handleData(handle) + offset, &value, sizeof value); }

ACCESS(Byte, jbyte) ACCESS(Char, jchar) ACCESS(Short, jshort) ACCESS(Int, jint)
ACCESS(Long, jlong) ACCESS(Float, jfloat) ACCESS(Double, jdouble)

/* ------------------------------------------------------------ ArrayCopy: offsets and lengths count bytes */

static jboolean inBounds(JNIEnv *env, jarray array, jint offset, jint length, size_t elementSize)
{
	jlong size = (jlong)(*env)->GetArrayLength(env, array) * (jlong)elementSize;
	if (offset >= 0 && length >= 0 && (jlong)offset + length <= size)
		return JNI_TRUE;
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException"), "JDirect ArrayCopy");
	return JNI_FALSE;
}

static void copyMemory(JNIEnv *env, jarray array, jint offset, size_t elementSize, char *memory, jint length, jboolean toArray)
{
	char *elements;
	if (!inBounds(env, array, offset, length, elementSize))
		return;
	elements = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
	if (toArray)
		memcpy(elements + offset, memory, length);
	else
		memcpy(memory, elements + offset, length);
	(*env)->ReleasePrimitiveArrayCritical(env, array, elements, toArray ? 0 : JNI_ABORT);
}

static void copyArrays(JNIEnv *env, jarray src, jint sOffset, size_t sSize, jarray dest, jint dOffset, size_t dSize, jint length)
{
	char *from, *to;
	if (!inBounds(env, src, sOffset, length, sSize) || !inBounds(env, dest, dOffset, length, dSize))
		return;
	from = (*env)->GetPrimitiveArrayCritical(env, src, NULL);
	to = (*env)->GetPrimitiveArrayCritical(env, dest, NULL);
	memmove(to + dOffset, from + sOffset, length);
	(*env)->ReleasePrimitiveArrayCritical(env, dest, to, 0);
	(*env)->ReleasePrimitiveArrayCritical(env, src, from, JNI_ABORT);
}

#define COPY_MEMORY(type, C) \
JNIEXPORT void JNICALL PKG(ArrayCopy_copyArrayToPointer___3##C##IIII)(JNIEnv *env, jclass cls, jarray a, jint aOffset, jint p, jint pOffset, jint length) \
	{ copyMemory(env, a, aOffset, sizeof(type), ADDR(p) + pOffset, length, JNI_FALSE); } \
JNIEXPORT void JNICALL PKG(ArrayCopy_copyPointerToArray__II_3##C##II)(JNIEnv *env, jclass cls, jint p, jint pOffset, jarray a, jint aOffset, jint length) \
	{ copyMemory(env, a, aOffset, sizeof(type), ADDR(p) + pOffset, length, JNI_TRUE); } \
JNIEXPORT void JNICALL PKG(ArrayCopy_copyArrayToHandle___3##C##IIII)(JNIEnv *env, jclass cls, jarray a, jint aOffset, jint h, jint hOffset, jint length) \
	{ copyMemory(env, a, aOffset, sizeof(type), handleData(h) + hOffset, length, JNI_FALSE); } \
JNIEXPORT void JNICALL PKG(ArrayCopy_copyHandleToArray__II_3##C##II)(JNIEnv *env, jclass cls, jint h, jint hOffset, jarray a, jint aOffset, jint length) \
	{ copyMemory(env, a, aOffset, sizeof(type), handleData(h) + hOffset, length, JNI_TRUE); }

COPY_MEMORY(jbyte, B) COPY_MEMORY(jshort, S) COPY_MEMORY(jchar, C) COPY_MEMORY(jint, I)
COPY_MEMORY(jlong, J) COPY_MEMORY(jfloat, F) COPY_MEMORY(jdouble, D)

#define COPY_ARRAYS(srcType, srcCode, destType, destCode) \
JNIEXPORT void JNICALL PKG(ArrayCopy_copyArrayToArray___3##srcCode##I_3##destCode##II)(JNIEnv *env, jclass cls, jarray src, jint sOffset, jarray dest, jint dOffset, jint length) \
	{ copyArrays(env, src, sOffset, sizeof(srcType), dest, dOffset, sizeof(destType), length); }
#define COPY_FROM(srcType, srcCode) \
	COPY_ARRAYS(srcType, srcCode, jbyte, B) COPY_ARRAYS(srcType, srcCode, jshort, S) COPY_ARRAYS(srcType, srcCode, jchar, C) \
	COPY_ARRAYS(srcType, srcCode, jint, I) COPY_ARRAYS(srcType, srcCode, jlong, J) COPY_ARRAYS(srcType, srcCode, jfloat, F) \
	COPY_ARRAYS(srcType, srcCode, jdouble, D)

COPY_FROM(jbyte, B) COPY_FROM(jshort, S) COPY_FROM(jchar, C) COPY_FROM(jint, I)
COPY_FROM(jlong, J) COPY_FROM(jfloat, F) COPY_FROM(jdouble, D)

/* ------------------------------------------------------------ StringUtil */

JNIEXPORT jint JNICALL PKG(StringUtil_CFStringCreateWithCharacters)(JNIEnv *env, jclass cls, jint allocator, jcharArray chars, jint numChars)
{
	jchar *units = (*env)->GetCharArrayElements(env, chars, NULL);
	CFStringRef string = CFStringCreateWithCharacters((CFAllocatorRef)ADDR(allocator), units, numChars);
	(*env)->ReleaseCharArrayElements(env, chars, units, JNI_ABORT);
	return (jint)(uintptr_t)string;
}

JNIEXPORT jint JNICALL PKG(StringUtil_CFStringGetLength)(JNIEnv *env, jclass cls, jint string)
{
	return (jint)CFStringGetLength((CFStringRef)ADDR(string));
}

/* range: the location in its high 32 bits, the length in its low 32 bits */
JNIEXPORT void JNICALL PKG(StringUtil_CFStringGetCharacters)(JNIEnv *env, jclass cls, jint string, jlong range, jcharArray buffer)
{
	CFRange r = { (CFIndex)(uint32_t)(range >> 32), (CFIndex)(uint32_t)range };
	jchar *units = (*env)->GetCharArrayElements(env, buffer, NULL);
	CFStringGetCharacters((CFStringRef)ADDR(string), r, units);
	(*env)->ReleaseCharArrayElements(env, buffer, units, 0);
}

/* ------------------------------------------------------------ FieldScanner: static fields that reflection may not read */

JNIEXPORT jobject JNICALL PKG(FieldScanner_getObjectFromField)(JNIEnv *env, jclass cls, jclass target, jobject field, jstring name)
{
	return (*env)->GetStaticObjectField(env, target, (*env)->FromReflectedField(env, field));
}

JNIEXPORT jstring JNICALL PKG(FieldScanner_getStringFromField)(JNIEnv *env, jclass cls, jclass target, jobject field, jstring name)
{
	return PKG(FieldScanner_getObjectFromField)(env, cls, target, field, name);
}

/* ------------------------------------------------------------ LinkerAbstract */

static JavaVM *sVM;
static jclass sLinkerClass, sSystemClass, sThreadClass;
static jmethodID sLazyPatch, sGetMethodName, sPrintln, sHoldsLock;
static jfieldID sErr;

JNIEXPORT void JNICALL PKG(LinkerAbstract_init)(JNIEnv *env, jclass cls)
{
	(*env)->GetJavaVM(env, &sVM);
	sLinkerClass = (*env)->NewGlobalRef(env, cls);
	sLazyPatch = (*env)->GetStaticMethodID(env, cls, "lazyPatchJumpTableEntry", "(Ljava/lang/Object;II)J");
	sGetMethodName = (*env)->GetStaticMethodID(env, cls, "getMethodName", "(II)Ljava/lang/String;");
	sSystemClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/System"));
	sErr = (*env)->GetStaticFieldID(env, sSystemClass, "err", "Ljava/io/PrintStream;");
	sPrintln = (*env)->GetMethodID(env, (*env)->FindClass(env, "java/io/PrintStream"), "println", "(Ljava/lang/String;)V");
	sThreadClass = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Thread"));
	sHoldsLock = (*env)->GetStaticMethodID(env, sThreadClass, "holdsLock", "(Ljava/lang/Object;)Z");
}

JNIEXPORT jstring JNICALL PKG(LinkerAbstract_doGetShellVariable)(JNIEnv *env, jobject self, jstring variable)
{
	const char *name = (*env)->GetStringUTFChars(env, variable, NULL);
	const char *value = getenv(name);
	(*env)->ReleaseStringUTFChars(env, variable, name);
	return value != NULL ? (*env)->NewStringUTF(env, value) : NULL;
}

JNIEXPORT jlong JNICALL PKG(LinkerAbstract_createGlobalRef)(JNIEnv *env, jclass cls, jobject object)
{
	return (jlong)(intptr_t)(*env)->NewGlobalRef(env, object);
}

JNIEXPORT void JNICALL PKG(LinkerAbstract_releaseGlobalRef)(JNIEnv *env, jclass cls, jlong globalRef)
{
	(*env)->DeleteGlobalRef(env, PTR(globalRef));
}

/* One line on System.err, read at each call so that System.setErr is followed. */
static void logLine(JNIEnv *env, const char *what, const char *name)
{
	char line[512];
	jobject err = (*env)->GetStaticObjectField(env, sSystemClass, sErr);
	snprintf(line, sizeof line, "JDirect: %s %s", what, name);
	(*env)->CallVoidMethod(env, err, sPrintln, (*env)->NewStringUTF(env, line));
}

/* Code and closures lie below 2 GB, so that a Java int holds their address. */
static void *allocateCode(size_t size)
{
	uintptr_t hint;
	for (hint = 0x10000000; hint + size <= k2GB; hint += 0x100000) {
		void *code = mmap(PTR(hint), size, PROT_READ | PROT_WRITE | PROT_EXEC, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
		if (code == MAP_FAILED)
			return NULL;
		if ((uintptr_t)code + size <= k2GB)
			return code;
		munmap(code, size);
	}
	return NULL;
}

/* ------------------------------------------------------------ Signatures */

/* A JNI signature with JDirect's prefixes, as a prepared libffi call interface. */
typedef struct Signature {
	ffi_cif cif;
	jboolean log;		/* '~' */
	jboolean lock;		/* '+' hold the lock during the call, '-' let it go during a callback */
	char result;
	char *kinds;		/* per argument: its type letter, lower case for an array of it, 'L' for an object */
	ffi_type *types[];
} Signature;

static ffi_type *typeOf(char kind)
{
	switch (kind) {
		case 'Z': return &ffi_type_uint8;
		case 'B': return &ffi_type_sint8;
		case 'C': return &ffi_type_uint16;
		case 'S': return &ffi_type_sint16;
		case 'I': return &ffi_type_sint32;
		case 'J': return &ffi_type_sint64;
		case 'F': return &ffi_type_float;
		case 'D': return &ffi_type_double;
		case 'V': return &ffi_type_void;
		default: return &ffi_type_pointer;
	}
}

/* pointerArgs leading pointer arguments come first: JNIEnv* and the class of a JNI call. */
static Signature *parseSignature(const char *sig, int pointerArgs)
{
	size_t most = strlen(sig) + pointerArgs;
	Signature *s = calloc(1, sizeof(Signature) + most * (sizeof(ffi_type *) + 1));
	int count = 0;
	s->kinds = (char *)(s->types + most);
	for (; *sig != '('; sig++) {
		if (*sig == '~')
			s->log = JNI_TRUE;
		else if (*sig == '+' || *sig == '-')
			s->lock = JNI_TRUE;
	}
	while (count < pointerArgs)
		s->types[count++] = &ffi_type_pointer;
	for (sig++; *sig != ')'; sig++, count++) {
		char kind = *sig;
		if (kind == '[') {
			kind = sig[1] == '[' || sig[1] == 'L' ? 'L' : tolower(sig[1]);
			while (*sig == '[')
				sig++;
		}
		if (*sig == 'L')
			sig = strchr(sig, ';');
		s->kinds[count] = kind;
		s->types[count] = typeOf(kind);
	}
	s->result = sig[1];
	ffi_prep_cif(&s->cif, FFI_DEFAULT_ABI, count, typeOf(s->result), s->types);
	return s;
}

JNIEXPORT jlong JNICALL PKG(ThunkFactory_createThunk)(JNIEnv *env, jclass cls, jstring methodSignature)
{
	const char *sig = (*env)->GetStringUTFChars(env, methodSignature, NULL);
	Signature *thunk = parseSignature(sig, 0);
	(*env)->ReleaseStringUTFChars(env, methodSignature, sig);
	return (jlong)(intptr_t)thunk;
}

/* ------------------------------------------------------------ Jump tables */

typedef struct Entry {
	ffi_closure closure;		/* first: the entry's address is the code that JNI calls */
	Signature *jni;
	Signature *thunk;		/* NULL until the first call patches the entry */
	void *function;
	jobject lock;			/* the lock's global ref, or a Mac thread ID: no such thread here */
	jint linkageIndex, methodIndex;
} Entry;

typedef struct Table {
	jint count;
	Entry entries[];
} Table;

static size_t tableSize(jint count)
{
	return sizeof(Table) + count * sizeof(Entry);
}

#define ARRAY_TYPES(X)	X('b', Byte) X('c', Char) X('s', Short) X('i', Int) X('j', Long) X('f', Float) X('d', Double)

static void *arrayElements(JNIEnv *env, char kind, jarray array)
{
	switch (kind) {
#define GET_ELEMENTS(k, Type)	case k: return (*env)->Get##Type##ArrayElements(env, array, NULL);
		ARRAY_TYPES(GET_ELEMENTS)
	}
	return NULL;
}

static void releaseElements(JNIEnv *env, char kind, jarray array, void *elements)
{
	switch (kind) {
#define RELEASE_ELEMENTS(k, Type)	case k: (*env)->Release##Type##ArrayElements(env, array, elements, 0); break;
		ARRAY_TYPES(RELEASE_ELEMENTS)
	}
}

/* Every linked native method lands here: args are JNIEnv*, the class, then the Java arguments. */
static void dispatch(ffi_cif *cif, void *result, void **args, void *data)
{
	Entry *entry = data;
	JNIEnv *env = *(JNIEnv **)args[0];
	Signature *thunk = __atomic_load_n(&entry->thunk, __ATOMIC_ACQUIRE);
	int i, count;

	if (thunk == NULL) {
		(*env)->CallStaticLongMethod(env, sLinkerClass, sLazyPatch, *(jobject *)args[1], entry->linkageIndex, entry->methodIndex);
		if ((*env)->ExceptionCheck(env)) {
			memset(result, 0, sizeof(jlong));
			return;
		}
		thunk = entry->thunk;
	}
	count = thunk->cif.nargs;
	{
		void *values[count + 1], *pointers[count + 1];
		for (i = 0; i < count; i++) {
			jobject object = *(jobject *)args[i + 2];
			char kind = thunk->kinds[i];
			values[i] = args[i + 2];
			if (kind == 'L')
				pointers[i] = object != NULL ? (*env)->GetDirectBufferAddress(env, object) : NULL;
			else if (islower(kind))
				pointers[i] = object != NULL ? arrayElements(env, kind, object) : NULL;
			else
				continue;
			values[i] = &pointers[i];
		}
		if (thunk->log) {
			jstring name = (*env)->CallStaticObjectMethod(env, sLinkerClass, sGetMethodName, entry->linkageIndex, entry->methodIndex);
			const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
			logLine(env, "calling", chars);
			(*env)->ReleaseStringUTFChars(env, name, chars);
		}
		if (thunk->lock)
			(*env)->MonitorEnter(env, entry->lock);
		ffi_call(&thunk->cif, FFI_FN(entry->function), result, values);
		if (thunk->lock)
			(*env)->MonitorExit(env, entry->lock);
		for (i = 0; i < count; i++)
			if (islower(thunk->kinds[i]) && pointers[i] != NULL)
				releaseElements(env, thunk->kinds[i], *(jobject *)args[i + 2], pointers[i]);
	}
}

JNIEXPORT jlong JNICALL PKG(LinkerAbstract_createJumpTable)(JNIEnv *env, jobject self, jint nativeCount, jint linkageIndex)
{
	Table *table = allocateCode(tableSize(nativeCount));
	int i;
	table->count = nativeCount;
	for (i = 0; i < nativeCount; i++) {
		table->entries[i].linkageIndex = linkageIndex;
		table->entries[i].methodIndex = i;
	}
	return (jlong)(intptr_t)table;
}

JNIEXPORT jlong JNICALL PKG(LinkerAbstract_getJumpTableEntry)(JNIEnv *env, jobject self, jlong table, jint methodCount, jint methodIndex)
{
	return (jlong)(intptr_t)&((Table *)PTR(table))->entries[methodIndex];
}

JNIEXPORT void JNICALL PKG(LinkerAbstract_installJNINativeMethod)(JNIEnv *env, jobject self, jclass cls, jstring methodName, jstring methodSig, jlong address)
{
	Entry *entry = PTR(address);
	JNINativeMethod method;
	method.name = (char *)(*env)->GetStringUTFChars(env, methodName, NULL);
	method.signature = (char *)(*env)->GetStringUTFChars(env, methodSig, NULL);
	method.fnPtr = entry;
	entry->jni = parseSignature(method.signature, 2);
	ffi_prep_closure_loc(&entry->closure, &entry->jni->cif, dispatch, entry, entry);
	(*env)->RegisterNatives(env, cls, &method, 1);
	(*env)->ReleaseStringUTFChars(env, methodName, method.name);
	(*env)->ReleaseStringUTFChars(env, methodSig, method.signature);
}

JNIEXPORT jlong JNICALL PKG(LinkerAbstract_patchJumpTableEntry)(JNIEnv *env, jobject self, jlong table, jint methodCount, jint methodIndex,
	jint linkageIndex, jlong thunk, jlong function, jlong lockGlobalRefOrThreadID)
{
	Entry *entry = &((Table *)PTR(table))->entries[methodIndex];
	entry->function = PTR(function);
	entry->lock = PTR(lockGlobalRefOrThreadID);
	__atomic_store_n(&entry->thunk, (Signature *)PTR(thunk), __ATOMIC_RELEASE);
	return (jlong)(intptr_t)entry;
}

JNIEXPORT void JNICALL PKG(LinkerAbstract_releaseJumpTable)(JNIEnv *env, jobject self, jclass target, jlong address)
{
	Table *table = PTR(address);
	int i;
	(*env)->UnregisterNatives(env, target);
	for (i = 0; i < table->count; i++)
		free(table->entries[i].jni);
	munmap(table, tableSize(table->count));
}

/* ------------------------------------------------------------ Method closures */

typedef struct Closure {
	ffi_closure closure;		/* first: the closure's address is the C function */
	Signature *sig;
	jobject target, unlockDuringCallback;
	jmethodID method;
	char name[];
} Closure;

static void callback(ffi_cif *cif, void *result, void **args, void *data)
{
	Closure *closure = data;
	Signature *sig = closure->sig;
	jvalue values[cif->nargs + 1];
	jboolean attached = JNI_FALSE, unlocked = JNI_FALSE;
	JNIEnv *env;
	unsigned i;

	if ((*sVM)->GetEnv(sVM, (void **)&env, JNI_VERSION_1_4) == JNI_EDETACHED)
		attached = (*sVM)->AttachCurrentThread(sVM, (void **)&env, NULL) == JNI_OK;
	(*env)->PushLocalFrame(env, 16);
	for (i = 0; i < cif->nargs; i++)
		memcpy(&values[i], args[i], cif->arg_types[i]->size);
	if (sig->log)
		logLine(env, "callback to", closure->name);
	if (sig->lock && (*env)->CallStaticBooleanMethod(env, sThreadClass, sHoldsLock, closure->unlockDuringCallback))
		unlocked = (*env)->MonitorExit(env, closure->unlockDuringCallback) == JNI_OK;
	switch (sig->result) {
		case 'Z': *(ffi_arg *)result = (*env)->CallBooleanMethodA(env, closure->target, closure->method, values); break;
		case 'B': *(ffi_sarg *)result = (*env)->CallByteMethodA(env, closure->target, closure->method, values); break;
		case 'C': *(ffi_arg *)result = (*env)->CallCharMethodA(env, closure->target, closure->method, values); break;
		case 'S': *(ffi_sarg *)result = (*env)->CallShortMethodA(env, closure->target, closure->method, values); break;
		case 'I': *(ffi_sarg *)result = (*env)->CallIntMethodA(env, closure->target, closure->method, values); break;
		case 'J': *(jlong *)result = (*env)->CallLongMethodA(env, closure->target, closure->method, values); break;
		case 'F': *(jfloat *)result = (*env)->CallFloatMethodA(env, closure->target, closure->method, values); break;
		case 'D': *(jdouble *)result = (*env)->CallDoubleMethodA(env, closure->target, closure->method, values); break;
		default: (*env)->CallVoidMethodA(env, closure->target, closure->method, values);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
		if (sig->result != 'V')
			memset(result, 0, sizeof(jlong));
	}
	if (unlocked)
		(*env)->MonitorEnter(env, closure->unlockDuringCallback);
	(*env)->PopLocalFrame(env, NULL);
	if (attached)
		(*sVM)->DetachCurrentThread(sVM);
}

static size_t closureSize(const char *name)
{
	return sizeof(Closure) + strlen(name) + 1;
}

JNIEXPORT jlong JNICALL PKG(LinkerAbstract_doCreateMethodClosure)(JNIEnv *env, jobject self, jlong targetObjectGlobalRef,
	jstring methodName, jstring methodSignature, jlong unlockDuringCallback)
{
	const char *name = (*env)->GetStringUTFChars(env, methodName, NULL);
	const char *sig = (*env)->GetStringUTFChars(env, methodSignature, NULL);
	jclass cls = (*env)->GetObjectClass(env, PTR(targetObjectGlobalRef));
	jmethodID method = (*env)->GetMethodID(env, cls, name, strchr(sig, '('));
	Closure *closure = method != NULL ? allocateCode(closureSize(name)) : NULL;

	if (closure != NULL) {
		closure->sig = parseSignature(sig, 0);
		closure->target = PTR(targetObjectGlobalRef);
		closure->unlockDuringCallback = PTR(unlockDuringCallback);
		closure->method = method;
		strcpy(closure->name, name);
		ffi_prep_closure_loc(&closure->closure, &closure->sig->cif, callback, closure, closure);
	}
	(*env)->ReleaseStringUTFChars(env, methodName, name);
	(*env)->ReleaseStringUTFChars(env, methodSignature, sig);
	return (jlong)(intptr_t)closure;
}

JNIEXPORT void JNICALL PKG(LinkerAbstract_doDisposeMethodClosure)(JNIEnv *env, jobject self, jlong address)
{
	Closure *closure = PTR(address);
	free(closure->sig);
	munmap(closure, closureSize(closure->name));
}

/* ------------------------------------------------------------ The platforms' loaders */

/* A bundle folder's executable is Contents/MacOS/<the folder's name without its extension>. */
static jlong openLibrary(JNIEnv *env, jstring path, jboolean bundle)
{
	const char *chars = (*env)->GetStringUTFChars(env, path, NULL);
	char file[4096];
	void *handle;
	if (bundle) {
		const char *name = strrchr(chars, '/') != NULL ? strrchr(chars, '/') + 1 : chars;
		const char *dot = strrchr(name, '.');
		snprintf(file, sizeof file, "%s/Contents/MacOS/%.*s", chars, (int)(dot != NULL ? dot - name : (long)strlen(name)), name);
	} else
		snprintf(file, sizeof file, "%s", chars);
	handle = dlopen(file, RTLD_LAZY);
	(*env)->ReleaseStringUTFChars(env, path, chars);
	return (jlong)(intptr_t)handle;
}

/* A library that did not load has no symbols (dlsym would read 0 as RTLD_DEFAULT). */
static jlong symbolAddress(JNIEnv *env, void *handle, jstring symbol)
{
	const char *name;
	void *address;
	if (handle == NULL)
		return 0;
	name = (*env)->GetStringUTFChars(env, symbol, NULL);
	address = dlsym(handle, name);
	(*env)->ReleaseStringUTFChars(env, symbol, name);
	return (jlong)(intptr_t)address;
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOSX_loadDyldImage)(JNIEnv *env, jclass cls, jstring path)
{
	return openLibrary(env, path, JNI_FALSE);
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOSX_loadDyldBundle)(JNIEnv *env, jclass cls, jstring path)
{
	return openLibrary(env, path, JNI_FALSE);
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOSX_loadCFBundle)(JNIEnv *env, jclass cls, jstring path)
{
	return openLibrary(env, path, JNI_TRUE);
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOSX_findSymbolInModule)(JNIEnv *env, jclass cls, jlong module, jstring symbolName)
{
	return symbolAddress(env, PTR(module), symbolName);
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOSX_findSymbolInImage)(JNIEnv *env, jclass cls, jlong image, jstring symbolName)
{
	return symbolAddress(env, PTR(image), symbolName);
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOSX_findSymbolInCFBundle)(JNIEnv *env, jclass cls, jlong bundleRef, jstring symbolName)
{
	return symbolAddress(env, PTR(bundleRef), symbolName);
}

JNIEXPORT jlong JNICALL PKG(LinkerWindows_loadLibrary)(JNIEnv *env, jclass cls, jstring path)
{
	return openLibrary(env, path, JNI_FALSE);
}

JNIEXPORT jlong JNICALL PKG(LinkerWindows_getProcAddress)(JNIEnv *env, jclass cls, jlong hmodule, jstring symName)
{
	return symbolAddress(env, PTR(hmodule), symName);
}

/* Classic Mac OS fragments: a connection ID is an index into this table, counted from 1. */
#define kMaxConnections	256
static void *sConnections[kMaxConnections];
static int sConnectionCount;
static pthread_mutex_t sConnectionLock = PTHREAD_MUTEX_INITIALIZER;

/* A private copy is a separate instance with its own globals: a new loader namespace. */
JNIEXPORT jint JNICALL PKG(LinkerMacOS_loadLibrary)(JNIEnv *env, jclass cls, jbyteArray name, jboolean privateCopy)
{
	jsize length = (*env)->GetArrayLength(env, name);
	char file[length + 1];
	void *handle;
	jint connectionID = 0;
	(*env)->GetByteArrayRegion(env, name, 0, length, (jbyte *)file);
	file[length] = 0;
	handle = privateCopy ? dlmopen(LM_ID_NEWLM, file, RTLD_LAZY) : dlopen(file, RTLD_LAZY);
	pthread_mutex_lock(&sConnectionLock);
	if (handle != NULL && sConnectionCount < kMaxConnections) {
		sConnections[sConnectionCount++] = handle;
		connectionID = sConnectionCount;
	}
	pthread_mutex_unlock(&sConnectionLock);
	return connectionID;
}

JNIEXPORT jlong JNICALL PKG(LinkerMacOS_findSymbol)(JNIEnv *env, jclass cls, jstring symbol, jint connectionID, jint connectionZone)
{
	return symbolAddress(env, connectionID > 0 && connectionID <= sConnectionCount ? sConnections[connectionID - 1] : NULL, symbol);
}

/* This host has one heap zone. */
JNIEXPORT jint JNICALL PKG(LinkerMacOS_currentZone)(JNIEnv *env, jclass cls)
{
	return 1;
}
