/*
 * Stand-in for Apple's CoreFoundation on this Linux host: only the three
 * CFString functions that JDirect's StringUtil calls. Not Apple's code.
 */
#ifndef COREFOUNDATION_STUB_H
#define COREFOUNDATION_STUB_H

typedef const struct __CFString *CFStringRef;
typedef const void *CFAllocatorRef;
typedef long CFIndex;
typedef unsigned short UniChar;
typedef struct {
	CFIndex location;
	CFIndex length;
} CFRange;

/* Returns a new string holding its own copy of the UTF-16 units, or NULL. */
CFStringRef CFStringCreateWithCharacters(CFAllocatorRef alloc, const UniChar *chars, CFIndex numChars);
CFIndex CFStringGetLength(CFStringRef theString);
void CFStringGetCharacters(CFStringRef theString, CFRange range, UniChar *buffer);

#endif
