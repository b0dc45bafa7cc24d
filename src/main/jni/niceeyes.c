/*
 * niceeyes: the photo editor's own image work (iris thumbnails for EyeDatabase, and the eye
 * colour, background and eye shadow render for ActivityPhotoEditorBase).
 *
 * Pixels are read and written only through android.graphics.Bitmap's getWidth/getHeight/
 * getPixels/setPixels (ARGB ints). The image work itself lives in static functions on int
 * arrays; the JNI functions at the end only move pixels in and out. Each JNI function returns 0
 * on success and one of the ERR_ codes otherwise.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>
#include <pthread.h>

#define ERR_ARG 1		/* null bitmap, wrong array length, bad slot or mode */
#define ERR_JNI 2		/* a Bitmap call threw (e.g. setPixels on an immutable bitmap) */
#define ERR_NOIMAGE 3	/* jniProcess before jniSetHumanImage */
#define ERR_MEM 4
#define ERR_SIZE 5		/* the bitmaps' sizes do not match */

typedef struct { int w, h; int *px; } Image;
typedef struct { float h, s, v; } Hsv;

/* One eye of the photo: the 12 point floats (centre, rim, lid left, lid right, lid top, lid
 * bottom) and, per column from x0, the y of the upper and the lower lid curve. */
typedef struct {
	const float *p;
	float r;
	int x0, n;
	float *top, *bot;
} Eye;

/* ---------------------------------------------------------------- colour helpers */

static float clampf(float v, float lo, float hi) { return v < lo ? lo : (v > hi ? hi : v); }

static int pack(float r, float g, float b)
{
	return (int)(0xFF000000u | ((unsigned)(clampf(r, 0, 255) + 0.5f) << 16)
			| ((unsigned)(clampf(g, 0, 255) + 0.5f) << 8) | (unsigned)(clampf(b, 0, 255) + 0.5f));
}

#define RED(c) (((c) >> 16) & 0xFF)
#define GREEN(c) (((c) >> 8) & 0xFF)
#define BLUE(c) ((c) & 0xFF)

/* a + (b - a) * t per channel */
static int mix(int a, int b, float t)
{
	return pack(RED(a) + (RED(b) - RED(a)) * t, GREEN(a) + (GREEN(b) - GREEN(a)) * t,
			BLUE(a) + (BLUE(b) - BLUE(a)) * t);
}

static float wrap360(float h)
{
	h = fmodf(h, 360.0f);
	return h < 0 ? h + 360.0f : h;
}

/* h in degrees 0..360, s and v 0..1 */
static void rgb_to_hsv(int c, float *h, float *s, float *v)
{
	float r = RED(c) / 255.0f, g = GREEN(c) / 255.0f, b = BLUE(c) / 255.0f;
	float mx = fmaxf(r, fmaxf(g, b)), mn = fminf(r, fminf(g, b)), d = mx - mn;
	*v = mx;
	*s = mx > 0 ? d / mx : 0;
	if (d <= 0) *h = 0;
	else if (mx == r) *h = wrap360(60.0f * (g - b) / d);
	else if (mx == g) *h = 60.0f * (b - r) / d + 120.0f;
	else *h = 60.0f * (r - g) / d + 240.0f;
}

static int hsv_to_rgb(float h, float s, float v)
{
	float f, p, q, t;
	int i;
	h = wrap360(h) / 60.0f;
	i = (int)h % 6;
	f = h - floorf(h);
	v *= 255.0f;
	p = v * (1 - s); q = v * (1 - s * f); t = v * (1 - s * (1 - f));
	switch (i) {
	case 0: return pack(v, t, p);
	case 1: return pack(q, v, p);
	case 2: return pack(p, v, t);
	case 3: return pack(p, q, v);
	case 4: return pack(t, p, v);
	default: return pack(v, p, q);
	}
}

static float luma(int c) { return 0.299f * RED(c) + 0.587f * GREEN(c) + 0.114f * BLUE(c); }

/* Bilinear sample at (fx, fy), clamped to the image. */
static int sample(const Image *im, float fx, float fy)
{
	int x, y, x1, y1;
	const int *px = im->px;
	fx = clampf(fx, 0, im->w - 1); fy = clampf(fy, 0, im->h - 1);
	x = (int)fx; y = (int)fy;
	x1 = x + 1 < im->w ? x + 1 : x; y1 = y + 1 < im->h ? y + 1 : y;
	return mix(mix(px[y * im->w + x], px[y * im->w + x1], fx - x),
			mix(px[y1 * im->w + x], px[y1 * im->w + x1], fx - x), fy - y);
}

/* The tint for one iris pixel. t holds nt (h, s, v) triples; rr is the distance from the
 * centre over the radius, ang the angle in degrees. Mode 0: the first tint; 1-3: its hue turned
 * by the angle, by the radius, or by both; 4: the first tint inside half the radius, the second
 * outside, blended across a band. */
static Hsv pick_tint(int mode, const float *t, int nt, float rr, float ang)
{
	Hsv c = { t[0], t[1], t[2] };
	if (mode == 4 && nt >= 2) {
		float k = clampf((rr - 0.4f) / 0.2f, 0, 1);
		float dh = wrap360(t[3] - t[0] + 180.0f) - 180.0f;
		c.h = t[0] + dh * k;
		c.s = t[1] + (t[4] - t[1]) * k;
		c.v = t[2] + (t[5] - t[2]) * k;
	} else if (mode == 1) c.h += ang;
	else if (mode == 2) c.h += rr * 360.0f;
	else if (mode == 3) c.h += ang + rr * 360.0f;
	c.h = wrap360(c.h);
	return c;
}

/* ---------------------------------------------------------------- iris thumbnails */

/* HSV packed into the channels: red = hue (0..255 for 0..360 degrees), green = s, blue = v. */
static void to_hsv(int *px, int n)
{
	float h, s, v;
	for (int i = 0; i < n; i++) {
		rgb_to_hsv(px[i], &h, &s, &v);
		px[i] = pack(h * 255.0f / 360.0f, s * 255.0f, v * 255.0f);
	}
}

/* Tints the HSV base into out (both w x h): the hue becomes the tint's, s and v are multiplied. */
static void generate_eye(const int *hsv, int *out, int w, int h, int mode, const float *t, int nt)
{
	float cx = w * 0.5f, cy = h * 0.5f, rad = 0.5f * (w < h ? w : h);
	for (int y = 0; y < h; y++)
		for (int x = 0; x < w; x++) {
			int c = hsv[y * w + x];
			float dx = x + 0.5f - cx, dy = y + 0.5f - cy;
			Hsv k = pick_tint(mode, t, nt, sqrtf(dx * dx + dy * dy) / rad,
					wrap360(atan2f(dy, dx) * (float)(180.0 / M_PI)));
			out[y * w + x] = hsv_to_rgb(k.h, clampf(GREEN(c) / 255.0f * k.s, 0, 1),
					clampf(BLUE(c) / 255.0f * k.v, 0, 1));
		}
}

/* ---------------------------------------------------------------- eye opening */

/* Catmull-Rom point between p1 and p2, as ImageViewLocateLid draws the lids. */
static void catmull(const float *p0, const float *p1, const float *p2, const float *p3, float t, float *o)
{
	float t2 = t * t, t3 = t2 * t;
	for (int i = 0; i < 2; i++)
		o[i] = 0.5f * (2 * p1[i] + (p2[i] - p0[i]) * t + (2 * p0[i] - 5 * p1[i] + 4 * p2[i] - p3[i]) * t2
				+ (3 * p1[i] - p0[i] - 3 * p2[i] + p3[i]) * t3);
}

/* Writes the y of the segment a-b into every column it spans. */
static void span(const float *a, const float *b, float *col, int x0, int n)
{
	float lo = fminf(a[0], b[0]), hi = fmaxf(a[0], b[0]);
	for (int x = (int)ceilf(lo); x <= (int)floorf(hi); x++) {
		int i = x - x0;
		if (i >= 0 && i < n)
			col[i] = hi > lo ? a[1] + (b[1] - a[1]) * (x - a[0]) / (b[0] - a[0]) : fminf(a[1], b[1]);
	}
}

/* The lid through l, m, r: two Catmull-Rom segments with a phantom point 0.3 x the corner
 * distance below (upper lid) or above (lower lid) each corner. */
static void lid_curve(const float *l, const float *m, const float *r, int upper, float *col, int x0, int n)
{
	const int steps = 64;
	float ch = 0.3f * hypotf(r[0] - l[0], r[1] - l[1]) * (upper ? 1 : -1);
	float cl[2] = { l[0], l[1] + ch }, cr[2] = { r[0], r[1] + ch };
	float prev[2] = { l[0], l[1] }, cur[2];
	for (int seg = 0; seg < 2; seg++)
		for (int i = 1; i <= steps; i++) {
			if (seg == 0) catmull(cl, l, m, r, (float)i / steps, cur);
			else catmull(l, m, r, cr, (float)i / steps, cur);
			span(prev, cur, col, x0, n);
			prev[0] = cur[0]; prev[1] = cur[1];
		}
}

static int eye_build(Eye *e, const float *p)
{
	float lo = fminf(fminf(p[4], p[6]), fminf(p[8], p[10]));
	float hi = fmaxf(fmaxf(p[4], p[6]), fmaxf(p[8], p[10]));
	e->p = p;
	e->r = hypotf(p[2] - p[0], p[3] - p[1]);
	e->x0 = 0; e->n = 0;
	e->top = e->bot = NULL;
	if (!(hi - lo < 100000.0f)) return 0;	/* no usable lid points: empty opening */
	e->x0 = (int)floorf(lo) - 1;
	e->n = (int)ceilf(hi) - e->x0 + 2;
	e->top = malloc(e->n * sizeof(float));
	e->bot = malloc(e->n * sizeof(float));
	if (!e->top || !e->bot) return ERR_MEM;
	for (int i = 0; i < e->n; i++) { e->top[i] = INFINITY; e->bot[i] = -INFINITY; }
	lid_curve(p + 4, p + 8, p + 6, 1, e->top, e->x0, e->n);
	lid_curve(p + 4, p + 10, p + 6, 0, e->bot, e->x0, e->n);
	return 0;
}

static void eye_free(Eye *e) { free(e->top); free(e->bot); e->top = e->bot = NULL; }

/* How much of (x, y) lies between the two lids, 0..1 with a one pixel soft edge. */
static float lid_alpha(const Eye *e, float x, float y)
{
	int i = (int)floorf(x + 0.5f) - e->x0;
	if (i < 0 || i >= e->n) return 0;
	return clampf(y - e->top[i] + 0.5f, 0, 1) * clampf(e->bot[i] - y + 0.5f, 0, 1);
}

/* ---------------------------------------------------------------- the render */

/* Grey (fx 1) or sepia (fx 2), then contrast about mid grey, then brightness (-1..1 of full). */
static void background(int *px, int n, int fx, float bright, float contrast)
{
	if (fx == 0 && bright == 0 && contrast == 1) return;
	for (int i = 0; i < n; i++) {
		float r = RED(px[i]), g = GREEN(px[i]), b = BLUE(px[i]);
		if (fx == 1) r = g = b = luma(px[i]);
		else if (fx == 2) {
			float r0 = r, g0 = g, b0 = b;
			r = 0.393f * r0 + 0.769f * g0 + 0.189f * b0;
			g = 0.349f * r0 + 0.686f * g0 + 0.168f * b0;
			b = 0.272f * r0 + 0.534f * g0 + 0.131f * b0;
		}
		r = (clampf(r, 0, 255) - 128) * contrast + 128 + bright * 255;
		g = (clampf(g, 0, 255) - 128) * contrast + 128 + bright * 255;
		b = (clampf(b, 0, 255) - 128) * contrast + 128 + bright * 255;
		px[i] = pack(r, g, b);
	}
}

/* The built-in eye shadow shapes, drawn as the pictures in assets shadowshapes/ show them (the
 * k-th picture is shape k, 0 none). u runs from the inner to the outer eye corner, v from the
 * upper lid (0) to the top of the band (1); px is the band height in pixels, for a one pixel soft
 * edge. Returns the density 0..1. */
static float shape_density(int k, float u, float v, float px)
{
	float a = sqrtf(fmaxf(0, 4 * u * (1 - u)));	/* an arch over the eye, 1 in the middle */
	switch (k) {
	case 1:	/* arc: a crescent between two arches */
		return clampf((v - 0.5f * a) * px + 0.5f, 0, 1) * clampf((0.9f * a - v) * px + 0.5f, 0, 1);
	case 2:	/* wing: a wedge on the lid, rising to the outer corner */
		return clampf((u - v) * px + 0.5f, 0, 1);
	case 3:	/* band: densest on the lid, fading upwards */
		return a > 0 ? clampf(1 - v / a, 0, 1) : 0;
	default:
		return 0;
	}
}

/* Eye shadow above the upper lid of one eye. s is the 42-float settings array. The band is as
 * wide as the eye corners x size, a third of that high (as the shape pictures), and rests on the
 * upper lid; its density is shape s[27]. mirror flips the shape and a left/right gradient: the
 * pictures show the eye on the right of the photo, so the left eye is mirrored. */
static void shadow(int *out, int w, int h, const Eye *e, const float *s, int mirror)
{
	const float *l = e->p[4] <= e->p[6] ? e->p + 4 : e->p + 6;
	const float *r = e->p[4] <= e->p[6] ? e->p + 6 : e->p + 4;
	float hw = 0.5f * hypotf(r[0] - l[0], r[1] - l[1]) * s[28], mx = 0.5f * (l[0] + r[0]);
	float band = 2 * hw / 3;
	int ncol = (int)clampf(s[31], 1, 3), grad = (int)s[41], cols[3];
	if (hw < 1) return;
	for (int k = 0; k < ncol; k++) {
		int c = hsv_to_rgb(s[32 + 3 * k], clampf(s[33 + 3 * k], 0, 1), clampf(s[34 + 3 * k], 0, 1));
		cols[k] = pack(RED(c) * s[29], GREEN(c) * s[29], BLUE(c) * s[29]);
	}
	for (int x = (int)fmaxf(0, floorf(mx - hw)); x <= (int)fminf(w - 1, ceilf(mx + hw)); x++) {
		float u = (x - (mx - hw)) / (2 * hw), base;
		int i = x - e->x0;
		if (u < 0 || u > 1) continue;
		if (mirror) u = 1 - u;
		base = (i >= 0 && i < e->n && isfinite(e->top[i])) ? e->top[i] : (x < mx ? l[1] : r[1]);
		for (int y = (int)fmaxf(0, floorf(base - band)); y <= (int)fminf(h - 1, floorf(base)); y++) {
			float v = (base - y) / band, dens, t, pos;
			int c;
			if (v < 0 || v > 1) continue;
			dens = shape_density((int)s[27], u, v, band) * clampf(base - y, 0, 1);
			t = grad == 0 ? u : grad == 1 ? 1 - u : grad == 2 ? 1 - v : v;
			if (ncol == 1) c = cols[0];
			else {
				pos = t * (ncol - 1);
				int k = pos >= ncol - 1 ? ncol - 2 : (int)pos;
				c = mix(cols[k], cols[k + 1], pos - k);
			}
			out[y * w + x] = mix(out[y * w + x], c, clampf(s[30] * dens, 0, 1));
		}
	}
}

/* One iris: kind -1 keeps the photo's iris (so the background effect leaves it alone), 0
 * recolours it, 1 pastes tex scaled to the disc. For 0 and 1 the disc is warp x the marked
 * radius and the photo's iris is scaled with it; the result is mixed with the (scaled) photo
 * iris by blend, then laid over out inside the disc and between the lids. */
static void iris(int *out, const Image *src, const Eye *e, int kind, float warp, float blend,
		int mode, const float *tints, const Image *tex)
{
	float cx = e->p[0], cy = e->p[1], sc = (kind < 0 || warp <= 0) ? 1 : warp, rad = e->r * sc;
	float means = 0, meanv = 0, wsum = 0;
	int xa = (int)fmaxf(0, floorf(cx - rad - 1)), xb = (int)fminf(src->w - 1, ceilf(cx + rad + 1));
	int ya = (int)fmaxf(0, floorf(cy - rad - 1)), yb = (int)fminf(src->h - 1, ceilf(cy + rad + 1));
	if (rad <= 0) return;
	if (kind == 0) {
		/* the iris' mean s and v become the tint's; each pixel keeps its shading about them */
		for (int y = ya; y <= yb; y++)
			for (int x = xa; x <= xb; x++) {
				float fx = cx + (x - cx) / sc, fy = cy + (y - cy) / sc, hh, ss, vv;
				float a = (hypotf(x - cx, y - cy) <= rad) * lid_alpha(e, fx, fy);
				if (a <= 0) continue;
				rgb_to_hsv(sample(src, fx, fy), &hh, &ss, &vv);
				means += ss * a; meanv += vv * a; wsum += a;
			}
		means = wsum > 0 ? fmaxf(means / wsum, 0.02f) : 1;
		meanv = wsum > 0 ? fmaxf(meanv / wsum, 0.02f) : 1;
	}
	for (int y = ya; y <= yb; y++)
		for (int x = xa; x <= xb; x++) {
			float dx = x - cx, dy = y - cy, d = sqrtf(dx * dx + dy * dy);
			float a = clampf(rad - d + 0.5f, 0, 1) * lid_alpha(e, x, y);
			int i = y * src->w + x, p, sp, c;
			if (a <= 0) continue;
			if (kind < 0) p = src->px[i];
			else {
				sp = sample(src, cx + dx / sc, cy + dy / sc);
				if (kind == 0) {
					float hh, ss, vv;
					Hsv k = pick_tint(mode, tints, 3, d / rad, wrap360(atan2f(dy, dx) * (float)(180.0 / M_PI)));
					rgb_to_hsv(sp, &hh, &ss, &vv);
					c = hsv_to_rgb(k.h, clampf(ss / means * k.s, 0, 1), clampf(vv / meanv * k.v, 0, 1));
				} else
					c = sample(tex, (dx / rad * 0.5f + 0.5f) * (tex->w - 1), (dy / rad * 0.5f + 0.5f) * (tex->h - 1));
				p = mix(sp, c, clampf(blend, 0, 1));
			}
			out[i] = mix(out[i], p, a);
		}
}

/* The whole editor render into out (the size of human). pts: 24 floats in pixels, s: 42
 * settings, tex: the two eye textures (px NULL when none). */
static int render(int *out, const Image *human, const float *pts, const float *s, const Image *tex)
{
	Eye eyes[2];
	int res = 0, n = human->w * human->h;
	memcpy(out, human->px, n * sizeof(int));
	for (int k = 0; k < 2; k++)
		if (eye_build(&eyes[k], pts + 12 * k)) res = ERR_MEM;
	if (res == 0) {
		background(out, n, (int)s[24], s[25], s[26]);
		if (s[27] >= 1)
			for (int k = 0; k < 2; k++) shadow(out, human->w, human->h, &eyes[k], s, k == 0);
		for (int k = 0; k < 2; k++) {
			int kind = (int)s[k], mode = (int)s[4 + k];
			if (kind == 1 && !tex[k].px) kind = -1;	/* no texture kept: leave that iris */
			iris(out, human, &eyes[k], kind, s[2], s[3], mode, s + 6 + 9 * k, &tex[k]);
		}
	}
	eye_free(&eyes[0]); eye_free(&eyes[1]);
	return res;
}

/* ---------------------------------------------------------------- JNI */

/* Kept by ActivityPhotoEditorBase's calls: the photo, its points and eye textures 0 and 1. The
 * render runs on a background thread while jniCleanup may run on the
 * UI thread, hence the lock. */
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Image human, slots[2];
static float points[24];

static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env)) return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static int bitmap_size(JNIEnv *env, jobject bmp, int *w, int *h)
{
	jclass cls;
	if (!bmp) return ERR_ARG;
	cls = (*env)->GetObjectClass(env, bmp);
	*w = (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getWidth", "()I"));
	*h = failed(env) ? 0 : (*env)->CallIntMethod(env, bmp, (*env)->GetMethodID(env, cls, "getHeight", "()I"));
	(*env)->DeleteLocalRef(env, cls);
	if (failed(env) || *h == 0) return ERR_JNI;
	return (*w > 0 && *h > 0) ? 0 : ERR_ARG;
}

/* getPixels / setPixels of the whole bitmap through one int[] */
static int move_pixels(JNIEnv *env, jobject bmp, int *px, int w, int h, int write)
{
	jclass cls = (*env)->GetObjectClass(env, bmp);
	jmethodID m = (*env)->GetMethodID(env, cls, write ? "setPixels" : "getPixels", "([IIIIIII)V");
	jintArray arr;
	int res = 0;
	(*env)->DeleteLocalRef(env, cls);
	if (failed(env)) return ERR_JNI;
	arr = (*env)->NewIntArray(env, w * h);
	if (failed(env) || !arr) return ERR_MEM;
	if (write) (*env)->SetIntArrayRegion(env, arr, 0, w * h, px);
	(*env)->CallVoidMethod(env, bmp, m, arr, 0, w, 0, 0, w, h);
	if (failed(env)) res = ERR_JNI;
	else if (!write) (*env)->GetIntArrayRegion(env, arr, 0, w * h, px);
	(*env)->DeleteLocalRef(env, arr);
	return res;
}

/* Reads a whole bitmap into a new Image. */
static int read_image(JNIEnv *env, jobject bmp, Image *im)
{
	int res = bitmap_size(env, bmp, &im->w, &im->h);
	im->px = NULL;
	if (res) return res;
	im->px = malloc((size_t)im->w * im->h * sizeof(int));
	if (!im->px) return ERR_MEM;
	res = move_pixels(env, bmp, im->px, im->w, im->h, 0);
	if (res) { free(im->px); im->px = NULL; }
	return res;
}

static void drop(Image *im) { free(im->px); im->px = NULL; im->w = im->h = 0; }

JNIEXPORT jint JNICALL Java_com_brirato_niceeyeslive_EyeDatabase_jniToHSV(JNIEnv *env, jclass cls, jobject bmp)
{
	Image im;
	int res = read_image(env, bmp, &im);
	if (res) return res;
	to_hsv(im.px, im.w * im.h);
	res = move_pixels(env, bmp, im.px, im.w, im.h, 1);
	free(im.px);
	return res;
}

/* reduction and meshRes (colour depth and detail hints) change nothing here: every pixel is
 * computed exactly. */
JNIEXPORT jint JNICALL Java_com_brirato_niceeyeslive_EyeDatabase_jniGenerateEye(JNIEnv *env, jclass cls,
		jobject base, jobject dest, jint mode, jfloatArray tints, jint reduction, jint meshRes)
{
	Image im;
	int w, h, nt, res;
	float *t;
	if (!tints || mode < 0 || mode > 4) return ERR_ARG;
	nt = (*env)->GetArrayLength(env, tints) / 3;
	if (nt < 1) return ERR_ARG;
	if ((res = bitmap_size(env, dest, &w, &h))) return res;
	if ((res = read_image(env, base, &im))) return res;
	if (im.w != w || im.h != h) { free(im.px); return ERR_SIZE; }
	t = malloc(nt * 3 * sizeof(float));
	if (!t) { free(im.px); return ERR_MEM; }
	(*env)->GetFloatArrayRegion(env, tints, 0, nt * 3, t);
	generate_eye(im.px, im.px, w, h, mode, t, nt);
	res = move_pixels(env, dest, im.px, w, h, 1);
	free(t);
	free(im.px);
	return res;
}

JNIEXPORT jint JNICALL Java_com_brirato_niceeyeslive_ActivityPhotoEditorBase_jniSetHumanImage(JNIEnv *env, jclass cls,
		jobject bmp, jfloatArray pts)
{
	int res;
	if (!pts || (*env)->GetArrayLength(env, pts) != 24) return ERR_ARG;
	pthread_mutex_lock(&lock);
	drop(&human);
	res = read_image(env, bmp, &human);
	if (!res) (*env)->GetFloatArrayRegion(env, pts, 0, 24, points);
	pthread_mutex_unlock(&lock);
	return res;
}

/* slot 0: left eye texture, 1: right eye texture. A null bitmap clears the slot and returns
 * ERR_ARG. */
JNIEXPORT jint JNICALL Java_com_brirato_niceeyeslive_ActivityPhotoEditorBase_jniSetEyeImage(JNIEnv *env, jclass cls,
		jobject bmp, jint slot)
{
	int res;
	if (slot < 0 || slot > 1) return ERR_ARG;
	pthread_mutex_lock(&lock);
	drop(&slots[slot]);
	res = read_image(env, bmp, &slots[slot]);
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL Java_com_brirato_niceeyeslive_ActivityPhotoEditorBase_jniProcess(JNIEnv *env, jclass cls,
		jobject outBmp, jfloatArray settings)
{
	float s[42];
	int w, h, res, *out;
	if (!settings || (*env)->GetArrayLength(env, settings) != 42) return ERR_ARG;
	(*env)->GetFloatArrayRegion(env, settings, 0, 42, s);
	if ((res = bitmap_size(env, outBmp, &w, &h))) return res;
	pthread_mutex_lock(&lock);
	if (!human.px) res = ERR_NOIMAGE;
	else if (human.w != w || human.h != h) res = ERR_SIZE;
	else if (!(out = malloc((size_t)w * h * sizeof(int)))) res = ERR_MEM;
	else {
		res = render(out, &human, points, s, slots);
		if (!res) res = move_pixels(env, outBmp, out, w, h, 1);
		free(out);
	}
	pthread_mutex_unlock(&lock);
	return res;
}

JNIEXPORT jint JNICALL Java_com_brirato_niceeyeslive_ActivityPhotoEditorBase_jniCleanup(JNIEnv *env, jclass cls)
{
	pthread_mutex_lock(&lock);
	drop(&human);
	for (int k = 0; k < 2; k++) drop(&slots[k]);
	pthread_mutex_unlock(&lock);
	return 0;
}
