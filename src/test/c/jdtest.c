/* The tests' own C library: functions that JDirect links in the tests. */
#include <pthread.h>
#include <stdint.h>
#include <sys/mman.h>

unsigned char jd_not(unsigned char z) { return !z; }
signed char jd_byte(signed char b) { return b - 1; }
unsigned short jd_char(unsigned short c) { return c + 1; }
short jd_short(short s) { return s * 2; }
int jd_int(int i) { return -i; }
long long jd_long(long long j) { return j * 3; }
float jd_float(float f) { return f / 2; }

double jd_sum(unsigned char z, signed char b, unsigned short c, short s, int i, long long j, float f, double d)
{
	return z + b + c + s + i + j + (double)f + d;
}

void jd_fill(int *a, int n)
{
	int i;
	for (i = 0; i < n; i++)
		a[i] = i * i;
}

long long jd_buffer_sum(const signed char *buffer, int n)
{
	long long sum = 0;
	while (n-- > 0)
		sum += *buffer++;
	return sum;
}

/* Memory below 2 GB, as an int: a pointer, or with handle set a handle whose master pointer points at the data. */
int jd_allocate(int size, int handle)
{
	uintptr_t hint;
	for (hint = 0x20000000; hint < 0x7f000000; hint += 0x100000) {
		char *p = mmap((void *)hint, size + 16, PROT_READ | PROT_WRITE, MAP_PRIVATE | MAP_ANONYMOUS, -1, 0);
		if ((uintptr_t)p + size + 16 <= 0x80000000u) {
			*(char **)p = p + 16;
			return (int)(uintptr_t)(handle ? p : p + 16);
		}
		munmap(p, size + 16);
	}
	return 0;
}

int jd_call(int (*f)(int, int), int a, int b) { return f(a, b); }

double jd_call_all(double (*f)(unsigned char, signed char, unsigned short, short, int, long long, float, double))
{
	return f(1, -2, 3, -4, 5, 6000000000LL, 0.5f, 0.25);
}

static int counter;
int jd_count(void) { return ++counter; }

static void *call_in_thread(void *f)
{
	static int result;
	result = ((int (*)(int, int))f)(20, 22);
	return &result;
}

/* Calls f(20, 22) on a thread that Java has never seen. */
int jd_call_in_thread(void *f)
{
	pthread_t thread;
	void *result;
	pthread_create(&thread, NULL, call_in_thread, f);
	pthread_join(thread, &result);
	return *(int *)result;
}
