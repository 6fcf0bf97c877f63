/*
 * Stand-in for the native console library that com.solbevo.vdi.console.WSConsoleNative loads
 * (ws_consolesupport and ws_consolesupport_mfw), which no registry serves: standard output and
 * error, standard input, and terminal echo through the POSIX calls. Build it under the name asked
 * for (the database check asks for ws_consolesupport_mfw) with the JDK's headers, where JAVA_HOME
 * is unset from the JDK that holds javac, into a folder outside the sources, e.g.
 *   JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
 *   mkdir -p target/lib && gcc -shared -fPIC -I"$JDK/include" -I"$JDK/include/linux" \
 *       -o target/lib/libws_consolesupport_mfw.so stubs/src/main/c/ws_consolesupport.c
 * and start the JVM with -Djava.library.path set to that folder.
 */
#include <jni.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>
#include <errno.h>

static void write_all(int fd, JNIEnv *env, jbyteArray buffer, jint offset, jint len) {
    jbyte *bytes;
    jint done = 0;
    if (buffer == NULL || len <= 0) {
        return;
    }
    bytes = (*env)->GetByteArrayElements(env, buffer, NULL);
    if (bytes == NULL) {
        return;
    }
    while (done < len) {
        ssize_t n = write(fd, bytes + offset + done, (size_t) (len - done));
        if (n < 0) {
            if (errno == EINTR) {
                continue;
            }
            break;
        }
        done += (jint) n;
    }
    (*env)->ReleaseByteArrayElements(env, buffer, bytes, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_solbevo_vdi_console_WSConsoleNative_writeStdout(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint offset, jint len) {
    write_all(STDOUT_FILENO, env, buffer, offset, len);
}

JNIEXPORT void JNICALL Java_com_solbevo_vdi_console_WSConsoleNative_writeStderr(
        JNIEnv *env, jclass cls, jbyteArray buffer, jint offset, jint len) {
    write_all(STDERR_FILENO, env, buffer, offset, len);
}

/* Reads what one read call gives; 0 at end of input, -1 on error. */
JNIEXPORT jint JNICALL Java_com_solbevo_vdi_console_WSConsoleNative_readStdin(
        JNIEnv *env, jclass cls, jbyteArray buffer) {
    jsize size = (*env)->GetArrayLength(env, buffer);
    jbyte *bytes;
    ssize_t n;
    if (size <= 0) {
        return 0;
    }
    bytes = (jbyte *) malloc((size_t) size);
    if (bytes == NULL) {
        return -1;
    }
    do {
        n = read(STDIN_FILENO, bytes, (size_t) size);
    } while (n < 0 && errno == EINTR);
    if (n > 0) {
        (*env)->SetByteArrayRegion(env, buffer, 0, (jsize) n, bytes);
    }
    free(bytes);
    return (jint) (n < 0 ? -1 : n);
}

/* Turns echo of typed characters on or off when standard input is a terminal. */
JNIEXPORT void JNICALL Java_com_solbevo_vdi_console_WSConsoleNative_enableEcho(
        JNIEnv *env, jclass cls, jboolean enable) {
    struct termios t;
    if (!isatty(STDIN_FILENO) || tcgetattr(STDIN_FILENO, &t) != 0) {
        return;
    }
    if (enable) {
        t.c_lflag |= ECHO;
    } else {
        t.c_lflag &= ~ECHO;
    }
    tcsetattr(STDIN_FILENO, TCSANOW, &t);
}
