/*
 * Stand-in for Apple's CoreFoundation on this Linux host: only the three
 * CFString functions that JDirect's StringUtil calls. Not Apple's code.
 * Strings lie below 2 GB, so that a CFStringRef fits StringUtil's Java int.
 */
#include <pthread.h>
#include <stdint.h>
#include <string.h>
#include <sys/mman.h>
#include "CoreFoundation.h"

struct __CFString {
	CFIndex length;
	UniChar chars[];
};

#define kArenaSize	(1 << 20)
#define k2GB		0x80000000u

static pthread_mutex_t sArenaLock = PTHREAD_MUTEX_INITIALIZER;
static char *sArenaNext, *sArenaEnd;

/* Hands out memory from arenas mapped below 2 GB; strings are never released. */
static void *allocateLow(size_t size)
{
	char *result = NULL;
	size = (size + 15) & ~(size_t)15;
	pthread_mutex_lock(&sArenaLock);
	if (sArenaNext == NULL || (size_t)(sArenaEnd - sArenaNext) < size) {
		size_t arenaSize = size > kArenaSize ? size : kArenaSize;
		uintptr_t hint;
		sArenaNext = NULL;
		for (hint = 0x30000000; sArenaNext == NULL && hint + arenaSize <= k2GB; hint += kArenaSize) {
			char *arena = mmap((void *)hint, arenaSize, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
			if (arena == MAP_FAILED)
				break;
			if ((uintptr_t)arena + arenaSize <= k2GB) {
				sArenaNext = arena;
				sArenaEnd = arena + arenaSize;
			} else
				munmap(arena, arenaSize);
		}
	}
	if (sArenaNext != NULL) {
		result = sArenaNext;
		sArenaNext += size;
	}
	pthread_mutex_unlock(&sArenaLock);
	return result;
}

CFStringRef CFStringCreateWithCharacters(CFAllocatorRef alloc, const UniChar *chars, CFIndex numChars)
{
	struct __CFString *string = allocateLow(sizeof(struct __CFString) + numChars * sizeof(UniChar));
	if (string == NULL)
		return NULL;
	string->length = numChars;
	memcpy(string->chars, chars, numChars * sizeof(UniChar));
	return string;
}

CFIndex CFStringGetLength(CFStringRef theString)
{
	return theString->length;
}

void CFStringGetCharacters(CFStringRef theString, CFRange range, UniChar *buffer)
{
	memcpy(buffer, theString->chars + range.location, range.length * sizeof(UniChar));
}
