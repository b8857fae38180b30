/* Stand-in for libfribidi, loaded by CLMediaInfo and JNILoader before libclmf_jni: an empty
 * library so System.loadLibrary("fribidi") succeeds. */
void fribidi_stand_in(void) {
}
