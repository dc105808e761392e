/*
 * Stand-in for the native engine, which is not part of this repository. It only lets the Java
 * half run: initialise and destroy do nothing, and the loop waits until IcoApp says the activity
 * is gone (IcoApp.AppRunning false). It creates no UI and takes no command, so the commands that
 * the UI posts stay queued in IcoApp.
 */
#include <jni.h>
#include <unistd.h>

JNIEXPORT void JNICALL Java_it_velreto_icolib_IcoApp_IcoCAppInitializeJNI(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_it_velreto_icolib_IcoApp_IcoCAppInitialize(JNIEnv *env, jclass cls)
{
}

JNIEXPORT void JNICALL Java_it_velreto_icolib_IcoApp_IcoCAppLoop(JNIEnv *env, jclass cls)
{
    jfieldID running = (*env)->GetStaticFieldID(env, cls, "AppRunning", "Z");
    while ((*env)->GetStaticBooleanField(env, cls, running))
        usleep(10000);
}

JNIEXPORT void JNICALL Java_it_velreto_icolib_IcoApp_IcoCAppDestroy(JNIEnv *env, jclass cls)
{
}
