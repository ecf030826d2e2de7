/* Stand-in for the native server library that the Java classes bind. It talks to stubs/server.py:
   a request is one tab-separated line (a publish then the file's bytes), an answer "OK" or why not. */
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/sendfile.h>
#include <unistd.h>

typedef struct { int fd, signed_in; char proxy_user[256], proxy_password[256]; } Connection;

static int initialized;
static __thread char last_error[512];

static int fail(const char *format, ...) {
    va_list args;
    va_start(args, format);
    vsnprintf(last_error, sizeof last_error, format, args);
    va_end(args);
    return 1;
}

/* Sends a request line and size bytes of the file in, then reads the answer. */
static int request(Connection *c, int in, long size, const char *format, ...) {
    char answer[512];
    size_t n = 0;
    va_list args;
    va_start(args, format);
    vdprintf(c->fd, format, args);
    va_end(args);
    if (size && sendfile(c->fd, in, &(off_t) {0}, size) != size)
        return fail("cannot send the file: %s", strerror(errno));
    while (n < sizeof answer - 1 && read(c->fd, answer + n, 1) == 1 && answer[n] != '\n')
        n++;
    answer[n] = 0;
    return strcmp(answer, "OK") ? fail("%s", n ? answer : "the server closed the connection") : 0;
}

const char *TabGetLastErrorMessage(void) { return last_error; }

int TabServerAPIInitialize(void) { initialized = 1; return 0; }

int TabServerAPICleanup(void) {
    if (!initialized)
        return fail("the API is not initialized");
    initialized = 0;
    return 0;
}

int TabServerConnectionCreate(Connection **handle) {
    if (!initialized)
        return fail("the API is not initialized");
    *handle = calloc(1, sizeof(Connection));
    (*handle)->fd = -1;
    return 0;
}

int TabServerConnectionClose(Connection *c) { close(c->fd); free(c); return 0; }

int TabServerConnectionSetProxyCredentials(Connection *c, const char *user, const char *password) {
    snprintf(c->proxy_user, sizeof c->proxy_user, "%s", user);
    snprintf(c->proxy_password, sizeof c->proxy_password, "%s", password);
    return 0;
}

int TabServerConnectionConnect(Connection *c, const char *server, const char *user, const char *password, const char *site) {
    char host[256], port[16];
    struct addrinfo hints = { .ai_family = AF_INET, .ai_socktype = SOCK_STREAM }, *address;
    if (sscanf(server, "http://%255[^:/]:%15[0-9]", host, port) != 2)
        return fail("the server must be given as http://HOST:PORT, not %s", server);
    if (getaddrinfo(host, port, &hints, &address))
        return fail("cannot resolve %s", host);
    close(c->fd);
    c->fd = socket(AF_INET, SOCK_STREAM, 0);
    c->signed_in = 0;
    int refused = connect(c->fd, address->ai_addr, address->ai_addrlen) ? errno : 0;
    freeaddrinfo(address);
    if (refused)
        return fail("cannot reach %s: %s", server, strerror(refused));
    c->signed_in = !request(c, -1, 0, "SIGNIN\t%s\t%s\t%s\t%s\t%s\n", user, password, site, c->proxy_user, c->proxy_password);
    return !c->signed_in;
}

int TabServerConnectionPublishExtract(Connection *c, const char *file, const char *path, const char *name, int overwrite) {
    if (!c->signed_in)
        return fail("not signed in");
    int in = open(file, O_RDONLY);
    if (in < 0)
        return fail("cannot read %s: %s", file, strerror(errno));
    long size = lseek(in, 0, SEEK_END);
    int rc = request(c, in, size, "PUBLISH\t%s\t%s\t%d\t%ld\n", path, name, overwrite, size);
    close(in);
    return rc;
}

int TabServerConnectionDisconnect(Connection *c) {
    if (!c->signed_in)
        return fail("not signed in");
    int rc = request(c, -1, 0, "SIGNOUT\n");
    close(c->fd);
    c->fd = -1;
    c->signed_in = 0;
    return rc;
}
