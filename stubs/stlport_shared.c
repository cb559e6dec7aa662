/*
 * Stand-in for libstlport_shared.so, the C++ runtime of Android's NDK that VideoCoreLibrary loads
 * before the video core. The video core here is written in C and needs no C++ runtime, so this
 * library is empty: it only lets that load succeed off Android.
 */
typedef int stlport_shared_stand_in;
