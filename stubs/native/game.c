/*
 * Stand-in for the snapp viewer's native engine library "game" (libgame.so), which draws the
 * books and is not rebuilt. It implements SnappViewerHelper's natives plainly: a book is a snapp
 * book when its engine name starts with "snapp" (any case); exitBook ends the book the way the
 * engine does, through SnappViewerX.sendDidExitEvent with the close code; the calls that would
 * act on the book only write to the engine's debug log (SnappViewerX.printDebugLog).
 */
#include <jni.h>
#include <strings.h>

#define VIEWER "com/calrevo/snappviewerx/SnappViewerX"
#define EXIT_CODE VIEWER "$BookExitCodeType"

static void engine_log(JNIEnv *env, const char *contents)
{
	jclass viewer = (*env)->FindClass(env, VIEWER);
	jmethodID log = (*env)->GetStaticMethodID(env, viewer, "printDebugLog", "(Ljava/lang/String;Ljava/lang/String;)V");
	(*env)->CallStaticVoidMethod(env, viewer, log, (*env)->NewStringUTF(env, "engine"), (*env)->NewStringUTF(env, contents));
}

JNIEXPORT jboolean JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_nativeCheckStoreMainActivityInitialized(JNIEnv *env, jclass cls)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_nativeSetBookSize(JNIEnv *env, jclass cls, jint w, jint h)
{
	engine_log(env, "setBookSize");
}

JNIEXPORT jboolean JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_nativeIsSnappBook(JNIEnv *env, jclass cls, jstring engineName)
{
	const char *name;
	jboolean snapp;

	if (engineName == NULL)
		return JNI_FALSE;
	name = (*env)->GetStringUTFChars(env, engineName, NULL);
	snapp = strncasecmp(name, "snapp", 5) == 0;
	(*env)->ReleaseStringUTFChars(env, engineName, name);
	return snapp;
}

JNIEXPORT void JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_setupBookPlayerBridge(JNIEnv *env, jclass cls)
{
	engine_log(env, "setupBookPlayerBridge");
}

JNIEXPORT void JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_onDestroy(JNIEnv *env, jclass cls)
{
	engine_log(env, "onDestroy");
}

JNIEXPORT void JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_detectedBlow(JNIEnv *env, jclass cls)
{
	engine_log(env, "detectedBlow");
}

JNIEXPORT void JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_exitBook(JNIEnv *env, jclass cls)
{
	jclass viewer = (*env)->FindClass(env, VIEWER);
	jclass exitCode = (*env)->FindClass(env, EXIT_CODE);
	jfieldID close = (*env)->GetStaticFieldID(env, exitCode, "bookExitCodeTypeClose", "L" EXIT_CODE ";");
	jmethodID didExit = (*env)->GetStaticMethodID(env, viewer, "sendDidExitEvent", "(L" EXIT_CODE ";Ljava/lang/String;)V");

	(*env)->CallStaticVoidMethod(env, viewer, didExit, (*env)->GetStaticObjectField(env, exitCode, close), (*env)->NewStringUTF(env, "closed by the reader"));
}

JNIEXPORT void JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_goFirstPage(JNIEnv *env, jclass cls)
{
	engine_log(env, "goFirstPage");
}

JNIEXPORT jstring JNICALL Java_com_calrevo_snappviewerx_helper_SnappViewerHelper_nativeGetVersionNumber(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in");
}
