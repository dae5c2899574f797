/*
 * Stand-in for libffmpeg_exec, the app's JNI build of ffmpeg: main(argv) runs the machine's
 * ffmpeg program with argv as a child process and returns its exit status (the negative signal
 * number where abort() ended it); abort() ends the one running.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <jni.h>
#include <signal.h>
#include <spawn.h>
#include <stdlib.h>
#include <string.h>
#include <sys/wait.h>

extern char **environ;

static volatile pid_t running = 0;

JNIEXPORT jint JNICALL Java_tv_garvifen_streamer_FFMpegNative_main(JNIEnv *env, jclass cls, jobjectArray args)
{
	jsize argc = (*env)->GetArrayLength(env, args);
	char **argv = calloc(argc + 1, sizeof(char *));
	for (jsize i = 0; i < argc; i++) {
		jstring arg = (jstring)(*env)->GetObjectArrayElement(env, args, i);
		const char *chars = (*env)->GetStringUTFChars(env, arg, NULL);
		argv[i] = strdup(chars);
		(*env)->ReleaseStringUTFChars(env, arg, chars);
	}
	/* the child reads no input and holds none of the JVM's files or sockets */
	posix_spawn_file_actions_t actions;
	posix_spawn_file_actions_init(&actions);
	posix_spawn_file_actions_addopen(&actions, 0, "/dev/null", O_RDONLY, 0);
	posix_spawn_file_actions_addclosefrom_np(&actions, 3);
	pid_t pid;
	int status = 127;
	if (argc > 0 && posix_spawnp(&pid, argv[0], &actions, NULL, argv, environ) == 0) {
		running = pid;
		while (waitpid(pid, &status, 0) == -1) {
		}
		running = 0;
		status = WIFEXITED(status) ? WEXITSTATUS(status) : -WTERMSIG(status);
	}
	posix_spawn_file_actions_destroy(&actions);
	for (jsize i = 0; i < argc; i++) free(argv[i]);
	free(argv);
	return status;
}

JNIEXPORT jint JNICALL Java_tv_garvifen_streamer_FFMpegNative_abort(JNIEnv *env, jclass cls)
{
	pid_t pid = running;
	return pid > 0 && kill(pid, SIGKILL) == 0;
}
