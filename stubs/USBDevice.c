/*
 * Stand-in for the native USB layer "USBDevice" behind usb.USBComm, for tests and tries without
 * it. The USB bus is the environment variable USBDEVICE_ATTACHED: entries separated by spaces,
 * each VID:PID:ID:PATH (VID and PID in hex, PATH the device's serial endpoint, for example a
 * device stand-in's link). Only devices whose pair was registered with addVidPid are reported.
 */
#include <jni.h>
#include <poll.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <termios.h>
#include <fcntl.h>
#include <unistd.h>

#define MAX 32

static struct { int vid, pid; char id[64], path[512]; int fd; } devices[MAX];
static int deviceCount = -1;
static int pairs[MAX][2], pairCount = 0, useCRC = 0;

static void readAttached(void) {
	if (deviceCount >= 0)
		return;
	deviceCount = 0;
	const char *env = getenv("USBDEVICE_ATTACHED");
	char *list = strdup(env ? env : ""), *save = NULL;
	for (char *e = strtok_r(list, " ", &save); e && deviceCount < MAX; e = strtok_r(NULL, " ", &save)) {
		int i = deviceCount;
		if (sscanf(e, "%x:%x:%63[^:]:%511s", &devices[i].vid, &devices[i].pid, devices[i].id,
				devices[i].path) == 4) {
			devices[i].fd = -1;
			deviceCount++;
		}
	}
	free(list);
}

static int registered(int i) {
	for (int p = 0; p < pairCount; p++)
		if (pairs[p][0] == devices[i].vid && pairs[p][1] == devices[i].pid)
			return 1;
	return 0;
}

static int findDevice(JNIEnv *env, jstring usbID) {
	readAttached();
	const char *id = (*env)->GetStringUTFChars(env, usbID, NULL);
	int found = -1;
	for (int i = 0; i < deviceCount && found < 0; i++)
		if (registered(i) && strcmp(devices[i].id, id) == 0)
			found = i;
	(*env)->ReleaseStringUTFChars(env, usbID, id);
	return found;
}

/* CRC-16/XMODEM, high byte first; a byte of 0x28, 0x0d or 0x0a is raised by one, as CRCUtil. */
static void crc16(const char *data, size_t len, unsigned char out[2]) {
	unsigned int crc = 0;
	for (size_t i = 0; i < len; i++) {
		crc ^= (unsigned char) data[i] << 8;
		for (int b = 0; b < 8; b++)
			crc = (crc & 0x8000) ? (crc << 1) ^ 0x1021 : crc << 1;
	}
	out[0] = crc >> 8;
	out[1] = crc;
	for (int i = 0; i < 2; i++)
		if (out[i] == 0x28 || out[i] == 0x0d || out[i] == 0x0a)
			out[i]++;
}

JNIEXPORT jboolean JNICALL Java_usb_USBComm_addVidPid(JNIEnv *env, jobject self, jint vid, jint pid) {
	if (pairCount >= MAX)
		return JNI_FALSE;
	pairs[pairCount][0] = vid;
	pairs[pairCount++][1] = pid;
	return JNI_TRUE;
}

JNIEXPORT jstring JNICALL Java_usb_USBComm_findAllUSBs(JNIEnv *env, jobject self) {
	char ids[MAX * 65] = "";
	readAttached();
	for (int i = 0; i < deviceCount; i++)
		if (registered(i)) {
			strcat(ids, devices[i].id);
			strcat(ids, "#");
		}
	return (*env)->NewStringUTF(env, ids);
}

JNIEXPORT jboolean JNICALL Java_usb_USBComm_setUseCRC(JNIEnv *env, jobject self, jint n) {
	useCRC = n != 0;
	return JNI_TRUE;
}

JNIEXPORT jbyteArray JNICALL Java_usb_USBComm_sendCommand(JNIEnv *env, jobject self, jstring usbID,
		jstring command) {
	char reply[4096];
	int n = 0, i = findDevice(env, usbID);
	if (i >= 0 && devices[i].fd < 0) {
		devices[i].fd = open(devices[i].path, O_RDWR | O_NOCTTY);
		struct termios tio;
		if (devices[i].fd >= 0 && tcgetattr(devices[i].fd, &tio) == 0) {
			cfmakeraw(&tio);
			tcsetattr(devices[i].fd, TCSANOW, &tio);
		}
	}
	if (i >= 0 && devices[i].fd >= 0) {
		int fd = devices[i].fd;
		const char *cmd = (*env)->GetStringUTFChars(env, command, NULL);
		size_t len = strlen(cmd), body = len > 0 && cmd[len - 1] == '\r' ? len - 1 : len;
		unsigned char crc[2];
		crc16(cmd, body, crc);
		int ok = write(fd, cmd, body) == (ssize_t) body && (!useCRC || write(fd, crc, 2) == 2)
				&& write(fd, cmd + body, len - body) == (ssize_t) (len - body);
		(*env)->ReleaseStringUTFChars(env, command, cmd);
		struct pollfd p = { fd, POLLIN, 0 };
		while (ok && n < (int) sizeof reply && poll(&p, 1, 1000) > 0 && read(fd, reply + n, 1) == 1)
			if (reply[n++] == 0x0d)
				break;
	}
	jbyteArray result = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, result, 0, n, (jbyte *) reply);
	return result;
}

JNIEXPORT void JNICALL Java_usb_USBComm_closeUSBPort(JNIEnv *env, jobject self, jstring usbID) {
	int i = findDevice(env, usbID);
	if (i >= 0 && devices[i].fd >= 0) {
		close(devices[i].fd);
		devices[i].fd = -1;
	}
}
