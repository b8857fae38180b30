/* Stand-in for libav (FFmpeg libraries), loaded by CLMediaInfo and JNILoader before libclmf_jni:
 * an empty library so System.loadLibrary("av") succeeds. */
void av_stand_in(void) {
}
