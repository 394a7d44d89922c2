/*
 * Stand-in for the TWAIN scanner and its driver library behind ep.clients.ScannerInterface
 * (JNI natives, loaded by the Scanner applet with System.load from the file downloaded at dllurl).
 * The "scanner" is a feeder folder named by the Java system property scanner.feeder: a scan copies
 * its .jpg and .jpeg files, in name order, to <java.io.tmpdir>/eRadScanTest_<i>.jpg (i from 0),
 * which ScanTask then reads. isDriverValid is 0 when scanner.feeder names no folder.
 * The scan, the source and the defaults dialogs return at once, so the status is always idle.
 */
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>

#define ERAD_STATUS_IDLE 0

static volatile int s_numPages = 0;
static volatile int s_interfaceShown = 0;

/* System.getProperty(name) copied to buf; returns 0 if unset */
static int getProperty(JNIEnv *env, const char *name, char *buf, size_t size)
{
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID gp = (*env)->GetStaticMethodID(env, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring value = (jstring)(*env)->CallStaticObjectMethod(env, sys, gp, (*env)->NewStringUTF(env, name));
    if (value == NULL)
        return 0;
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    snprintf(buf, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, value, chars);
    return 1;
}

static int isPage(const struct dirent *entry)
{
    const char *dot = strrchr(entry->d_name, '.');
    return dot != NULL && (strcasecmp(dot, ".jpg") == 0 || strcasecmp(dot, ".jpeg") == 0);
}

static int copyFile(const char *from, const char *to)
{
    FILE *in = fopen(from, "rb");
    if (in == NULL)
        return 0;
    FILE *out = fopen(to, "wb");
    if (out == NULL) {
        fclose(in);
        return 0;
    }
    char buf[16384];
    size_t n;
    while ((n = fread(buf, 1, sizeof buf, in)) > 0)
        fwrite(buf, 1, n, out);
    fclose(in);
    return fclose(out) == 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_globalInit(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_globalRelease(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jlong JNICALL Java_ep_clients_ScannerInterface_isDriverValid(JNIEnv *env, jclass cls)
{
    char feeder[4096];
    DIR *dir;
    if (!getProperty(env, "scanner.feeder", feeder, sizeof feeder) || (dir = opendir(feeder)) == NULL)
        return 0;
    closedir(dir);
    return 1;
}

/* scans synchronously: copies the feeder's pages */
JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_scanStart(JNIEnv *env, jclass cls)
{
    char feeder[4096], tmpdir[4096], from[8192], to[8192];
    struct dirent **entries;
    int i, n, pages = 0;

    if (getProperty(env, "scanner.feeder", feeder, sizeof feeder)
        && getProperty(env, "java.io.tmpdir", tmpdir, sizeof tmpdir)
        && (n = scandir(feeder, &entries, isPage, alphasort)) >= 0) {
        for (i = 0; i < n; i++) {
            snprintf(from, sizeof from, "%s/%s", feeder, entries[i]->d_name);
            snprintf(to, sizeof to, "%s/eRadScanTest_%d.jpg", tmpdir, pages);
            if (copyFile(from, to))
                pages++;
            else
                fprintf(stderr, "scanner stand-in: cannot copy %s to %s\n", from, to);
            free(entries[i]);
        }
        free(entries);
    }
    else
        fprintf(stderr, "scanner stand-in: no feeder folder (system property scanner.feeder)\n");
    s_numPages = pages;
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_defaultsDlg(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_sourceDlg(JNIEnv *env, jclass cls)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_getNumOfPages(JNIEnv *env, jclass cls)
{
    return s_numPages;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_getStatus(JNIEnv *env, jclass cls)
{
    return ERAD_STATUS_IDLE;
}

JNIEXPORT jint JNICALL Java_ep_clients_ScannerInterface_iSInterfaceShown(JNIEnv *env, jclass cls)
{
    return s_interfaceShown;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_showInterface(JNIEnv *env, jclass cls)
{
    s_interfaceShown = 1;
}

JNIEXPORT void JNICALL Java_ep_clients_ScannerInterface_hideInterface(JNIEnv *env, jclass cls)
{
    s_interfaceShown = 0;
}
