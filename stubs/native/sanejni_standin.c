/*
 * Stand-in for the native libsanejni.so of the lib_sane pack (SANE + libjpeg behind the JNI of
 * com.torrofen.scanning.sane.Sane). There is no scanner here: each device is a binary PGM (gray) or
 * PPM (RGB) image the run puts in "<dir given to nativeInit>/devices/"; scanning reads that image.
 * Options: mode (string list Color/Gray), resolution (int word list 75/150/300), preview (bool).
 * Build: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux sanejni_standin.c -ljpeg -o libsanejni.so
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <dirent.h>
#include <jpeglib.h>

#define F(name) Java_com_torrofen_scanning_sane_Sane_##name

static char devdir[1024];
static unsigned char *image; static int img_w, img_h, img_c, img_pos, started;
static char mode[16] = "Color"; static int resolution = 150, preview = 0;
static struct jpeg_compress_struct cinfo; static struct jpeg_error_mgr jerr; static FILE *jpeg_out;

JNIEXPORT jint JNICALL F(nativeInit)(JNIEnv *env, jobject self, jstring version, jstring machine) {
    const char *v = (*env)->GetStringUTFChars(env, version, NULL);
    snprintf(devdir, sizeof devdir, "%s/devices", v);
    (*env)->ReleaseStringUTFChars(env, version, v);
    return 0;
}
JNIEXPORT void JNICALL F(nativeExit)(JNIEnv *env, jobject self) { devdir[0] = 0; }
JNIEXPORT void JNICALL F(nativeEnableDebug)(JNIEnv *env, jobject self) {}

JNIEXPORT jint JNICALL F(nativeGetDevices)(JNIEnv *env, jobject self, jobjectArray out) {
    DIR *d = opendir(devdir); if (!d) return 9; /* SANE_STATUS_IO_ERROR */
    jclass strArr = (*env)->FindClass(env, "[Ljava/lang/String;");
    jclass str = (*env)->FindClass(env, "java/lang/String");
    char names[32][256]; int n = 0; struct dirent *e;
    while ((e = readdir(d)) && n < 32) if (e->d_name[0] != '.') snprintf(names[n++], 256, "%s", e->d_name);
    closedir(d);
    jobjectArray list = (*env)->NewObjectArray(env, n, strArr, NULL);
    for (int i = 0; i < n; i++) {
        char full[300]; snprintf(full, sizeof full, "standin:%s", names[i]);
        const char *vals[4] = { full, "Stand-in", names[i], strstr(names[i], ".ppm") ? "flatbed scanner" : "gray scanner" };
        jobjectArray dev = (*env)->NewObjectArray(env, 4, str, NULL);
        for (int k = 0; k < 4; k++) (*env)->SetObjectArrayElement(env, dev, k, (*env)->NewStringUTF(env, vals[k]));
        (*env)->SetObjectArrayElement(env, list, i, dev);
    }
    (*env)->SetObjectArrayElement(env, out, 0, list);
    return 0;
}

JNIEXPORT jint JNICALL F(nativeOpen)(JNIEnv *env, jobject self, jstring name) {
    const char *n = (*env)->GetStringUTFChars(env, name, NULL);
    char path[1400]; snprintf(path, sizeof path, "%s/%s", devdir, strncmp(n, "standin:", 8) ? n : n + 8);
    (*env)->ReleaseStringUTFChars(env, name, n);
    FILE *f = fopen(path, "rb"); if (!f) return 10; /* SANE_STATUS_ACCESS_DENIED */
    char magic[3] = {0}; int maxval;
    if (fscanf(f, "%2s %d %d %d", magic, &img_w, &img_h, &maxval) != 4 || maxval != 255) { fclose(f); return 4; }
    fgetc(f);
    img_c = strcmp(magic, "P6") == 0 ? 3 : 1;
    free(image); image = malloc((size_t)img_w * img_h * img_c);
    size_t got = fread(image, 1, (size_t)img_w * img_h * img_c, f); fclose(f);
    return got == (size_t)img_w * img_h * img_c ? 0 : 4;
}
JNIEXPORT void JNICALL F(nativeClose)(JNIEnv *env, jobject self) { free(image); image = NULL; }

static jobject boxInt(JNIEnv *env, int v) {
    jclass c = (*env)->FindClass(env, "java/lang/Integer");
    return (*env)->CallStaticObjectMethod(env, c, (*env)->GetStaticMethodID(env, c, "valueOf", "(I)Ljava/lang/Integer;"), v);
}
/* option 1 mode, 2 resolution, 3 preview */
JNIEXPORT jint JNICALL F(nativeGetOptionDescriptor)(JNIEnv *env, jobject self, jint i, jobjectArray v) {
    static const char *names[] = { "", "mode", "resolution", "preview" };
    static const char *titles[] = { "", "Scan mode", "Scan resolution", "Preview" };
    static const int type[] = { 1, 3, 1, 0 }, unit[] = { 0, 0, 4, 0 }, size[] = { 4, 16, 4, 4 }, ctype[] = { 0, 3, 2, 0 };
    if (i < 1 || i > 3) return 4;
    (*env)->SetObjectArrayElement(env, v, 0, (*env)->NewStringUTF(env, names[i]));
    (*env)->SetObjectArrayElement(env, v, 1, (*env)->NewStringUTF(env, titles[i]));
    (*env)->SetObjectArrayElement(env, v, 2, (*env)->NewStringUTF(env, titles[i]));
    (*env)->SetObjectArrayElement(env, v, 3, boxInt(env, type[i]));
    (*env)->SetObjectArrayElement(env, v, 4, boxInt(env, unit[i]));
    (*env)->SetObjectArrayElement(env, v, 5, boxInt(env, size[i]));
    (*env)->SetObjectArrayElement(env, v, 6, boxInt(env, 1 | 4)); /* active, soft-settable */
    (*env)->SetObjectArrayElement(env, v, 7, boxInt(env, ctype[i]));
    if (i == 1) {
        jobjectArray list = (*env)->NewObjectArray(env, 2, (*env)->FindClass(env, "java/lang/String"), NULL);
        (*env)->SetObjectArrayElement(env, list, 0, (*env)->NewStringUTF(env, "Color"));
        (*env)->SetObjectArrayElement(env, list, 1, (*env)->NewStringUTF(env, "Gray"));
        (*env)->SetObjectArrayElement(env, v, 8, list);
    } else if (i == 2) {
        jint words[] = { 75, 150, 300 }; jintArray a = (*env)->NewIntArray(env, 3);
        (*env)->SetIntArrayRegion(env, a, 0, 3, words);
        (*env)->SetObjectArrayElement(env, v, 8, a);
    }
    return 0;
}
JNIEXPORT jint JNICALL F(nativeGetOptionValueInt)(JNIEnv *env, jobject self, jint i, jintArray r) {
    jint v = i == 0 ? 4 : i == 2 ? resolution : i == 3 ? preview : -1;
    if (v < 0) return 4;
    (*env)->SetIntArrayRegion(env, r, 0, 1, &v); return 0;
}
JNIEXPORT jint JNICALL F(nativeGetOptionValueString)(JNIEnv *env, jobject self, jint i, jobjectArray r) {
    if (i != 1) return 4;
    (*env)->SetObjectArrayElement(env, r, 0, (*env)->NewStringUTF(env, mode)); return 0;
}
JNIEXPORT jint JNICALL F(nativeSetOptionValueInt)(JNIEnv *env, jobject self, jint i, jint v) {
    if (i == 2 && (v == 75 || v == 150 || v == 300)) { resolution = v; return 0; }
    if (i == 3 && (v == 0 || v == 1)) { preview = v; return 0; }
    return 4;
}
JNIEXPORT jint JNICALL F(nativeSetOptionValueString)(JNIEnv *env, jobject self, jint i, jstring v) {
    const char *s = (*env)->GetStringUTFChars(env, v, NULL);
    int ok = i == 1 && (strcmp(s, "Color") == 0 || strcmp(s, "Gray") == 0);
    if (ok) snprintf(mode, sizeof mode, "%s", s);
    (*env)->ReleaseStringUTFChars(env, v, s);
    return ok ? 0 : 4;
}

static int out_c(void) { return strcmp(mode, "Gray") == 0 ? 1 : img_c; }
JNIEXPORT jint JNICALL F(nativeStart)(JNIEnv *env, jobject self) {
    if (!image) return 4;
    started = 1; img_pos = 0; return 0;
}
JNIEXPORT jint JNICALL F(nativeGetParameters)(JNIEnv *env, jobject self, jintArray p) {
    jint v[5] = { out_c() == 3 ? 1 : 0, img_w * out_c(), img_w, img_h, 8 };
    (*env)->SetIntArrayRegion(env, p, 0, 5, v); return 0;
}
/* Gray mode from an RGB image averages the channels. */
JNIEXPORT jint JNICALL F(nativeRead)(JNIEnv *env, jobject self, jbyteArray buf, jintArray len) {
    int total = img_w * img_h * out_c();
    if (!started) return 4;
    if (img_pos >= total) { jint z = 0; (*env)->SetIntArrayRegion(env, len, 0, 1, &z); return 5; /* EOF */ }
    int n = (*env)->GetArrayLength(env, buf); if (n > total - img_pos) n = total - img_pos;
    jbyte *b = (*env)->GetByteArrayElements(env, buf, NULL);
    for (int k = 0; k < n; k++) {
        int p = img_pos + k;
        b[k] = out_c() == img_c ? image[p] : (image[p * 3] + image[p * 3 + 1] + image[p * 3 + 2]) / 3;
    }
    (*env)->ReleaseByteArrayElements(env, buf, b, 0);
    img_pos += n; (*env)->SetIntArrayRegion(env, len, 0, 1, &n);
    return 0;
}
JNIEXPORT void JNICALL F(nativeCancel)(JNIEnv *env, jobject self) { started = 0; }

JNIEXPORT void JNICALL F(nativeJpegStartCompress)(JNIEnv *env, jobject self, jstring path, jint w, jint h, jint comps, jint space, jint quality) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    jpeg_out = fopen(p, "wb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    cinfo.err = jpeg_std_error(&jerr); jpeg_create_compress(&cinfo); jpeg_stdio_dest(&cinfo, jpeg_out);
    cinfo.image_width = w; cinfo.image_height = h; cinfo.input_components = comps;
    cinfo.in_color_space = space == 2 ? JCS_RGB : JCS_GRAYSCALE;
    jpeg_set_defaults(&cinfo); jpeg_set_quality(&cinfo, quality, TRUE); jpeg_start_compress(&cinfo, TRUE);
}
JNIEXPORT void JNICALL F(nativeJpegWriteScanline)(JNIEnv *env, jobject self, jbyteArray data) {
    jbyte *b = (*env)->GetByteArrayElements(env, data, NULL);
    JSAMPROW row = (JSAMPROW) b; jpeg_write_scanlines(&cinfo, &row, 1);
    (*env)->ReleaseByteArrayElements(env, data, b, JNI_ABORT);
}
JNIEXPORT void JNICALL F(nativeJpegFinishCompress)(JNIEnv *env, jobject self) {
    /* A scan cut short leaves rows missing; libjpeg then refuses to finish, so the rest is black. */
    if (cinfo.next_scanline < cinfo.image_height) {
        JSAMPROW row = calloc(cinfo.image_width * cinfo.input_components, 1);
        while (cinfo.next_scanline < cinfo.image_height) jpeg_write_scanlines(&cinfo, &row, 1);
        free(row);
    }
    jpeg_finish_compress(&cinfo); jpeg_destroy_compress(&cinfo); fclose(jpeg_out);
}
