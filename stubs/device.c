/*
 * Stand-in for a UPS/inverter-type device on a serial line, for tests and tries without one.
 * Started as "device PATH", it opens a pseudo-terminal, makes PATH a symlink to its slave side
 * and answers every line it reads (the bytes up to 0x0d) with '(', the same bytes and 0x0d.
 * It keeps a slave descriptor open itself, so a client may open and close the port again and
 * again. It runs until it is killed.
 */
#define _GNU_SOURCE
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

int main(int argc, char **argv) {
	if (argc != 2) {
		fprintf(stderr, "usage: device PATH\n");
		return 2;
	}
	int master = posix_openpt(O_RDWR | O_NOCTTY);
	if (master < 0 || grantpt(master) || unlockpt(master)) {
		perror("pseudo-terminal");
		return 1;
	}
	char *slave = ptsname(master);
	int keep = open(slave, O_RDWR | O_NOCTTY);
	struct termios tio;
	tcgetattr(keep, &tio);
	cfmakeraw(&tio);
	tcsetattr(keep, TCSANOW, &tio);
	unlink(argv[1]);
	if (symlink(slave, argv[1])) {
		perror(argv[1]);
		return 1;
	}
	char line[4096];
	size_t n = 0;
	char ch;
	while (read(master, &ch, 1) == 1) {
		if (ch != 0x0d) {
			if (n < sizeof line)
				line[n++] = ch;
			continue;
		}
		if (write(master, "(", 1) != 1 || write(master, line, n) != (ssize_t) n
				|| write(master, "\r", 1) != 1)
			perror("write");
		n = 0;
	}
	return 0;
}
