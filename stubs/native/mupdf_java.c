/*
 * Stand-in for MuPDF's JNI library "mupdf_java" (loaded by FileSignerActivity). The MuPDF classes
 * the app calls are Java stand-ins in stubs/com/artifex/mupdf/fitz that render with Apache PDFBox,
 * so this library only has to load.
 */
#include <jni.h>

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    return JNI_VERSION_1_6;
}
