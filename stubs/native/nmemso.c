/*
 * Stands in for the agent's native callback library nmemso, which RecvletNativeCb loads: each
 * callback prints its arguments and XML on stdout and answers success (NULL); digestCompositeKey
 * answers the key parts joined with ','.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char *str(JNIEnv *env, jstring s, const char **held)
{
  *held = (s == NULL) ? NULL : (*env)->GetStringUTFChars(env, s, NULL);
  return (*held == NULL) ? "(null)" : *held;
}

static void release(JNIEnv *env, jstring s, const char *held)
{
  if (held != NULL)
    (*env)->ReleaseStringUTFChars(env, s, held);
}

/* Prints "name(a1,a2,...)" for up to six string arguments, then flushes. */
static void print(JNIEnv *env, const char *name, int n, jstring *args)
{
  const char *held[6];
  int i;
  printf("%s(", name);
  for (i = 0; i < n; i++)
    printf("%s%s", i ? "," : "", str(env, args[i], &held[i]));
  printf(")\n");
  fflush(stdout);
  for (i = 0; i < n; i++)
    release(env, args[i], held[i]);
}

JNIEXPORT jstring JNICALL Java_oracle_sysman_emd_recvlets_RecvletNativeCb_reportEvent(JNIEnv *env,
    jclass cls, jstring r, jstring t, jstring tt, jstring m, jstring c, jstring xml)
{
  jstring a[] = { r, t, tt, m, c, xml };
  print(env, "reportEvent", 6, a);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_sysman_emd_recvlets_RecvletNativeCb_reportData(JNIEnv *env,
    jclass cls, jstring r, jstring t, jstring tt, jstring m, jstring xml)
{
  jstring a[] = { r, t, tt, m, xml };
  print(env, "reportData", 5, a);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_sysman_emd_recvlets_RecvletNativeCb_reportThreshold(
    JNIEnv *env, jclass cls, jstring r, jstring t, jstring tt, jstring m, jstring xml)
{
  jstring a[] = { r, t, tt, m, xml };
  print(env, "reportThreshold", 5, a);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_sysman_emd_recvlets_RecvletNativeCb_reportError(JNIEnv *env,
    jclass cls, jstring r, jstring t, jstring tt, jstring m, jstring coll, jstring ts, jstring msg,
    jboolean warning)
{
  jstring a[] = { r, t, tt, m, coll, ts };
  const char *held;
  print(env, "reportError", 6, a);
  printf("  %s: %s\n", warning ? "warning" : "error", str(env, msg, &held));
  fflush(stdout);
  release(env, msg, held);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_sysman_emd_recvlets_RecvletNativeCb_completedRefresh(
    JNIEnv *env, jclass cls, jstring r, jstring t, jstring tt)
{
  jstring a[] = { r, t, tt };
  print(env, "completedRefresh", 3, a);
  return NULL;
}

JNIEXPORT jstring JNICALL Java_oracle_sysman_emd_recvlets_RecvletNativeCb_digestCompositeKey(
    JNIEnv *env, jclass cls, jstring r, jstring t, jstring tt, jstring m, jobjectArray parts)
{
  jstring a[] = { r, t, tt, m };
  jsize n = (parts == NULL) ? 0 : (*env)->GetArrayLength(env, parts);
  size_t len = 1;
  char *key;
  jsize i;
  print(env, "digestCompositeKey", 4, a);
  for (i = 0; i < n; i++)
  {
    const char *held;
    jstring s = (jstring) (*env)->GetObjectArrayElement(env, parts, i);
    len += strlen(str(env, s, &held)) + 1;
    release(env, s, held);
  }
  key = calloc(len, 1);
  for (i = 0; i < n; i++)
  {
    const char *held;
    jstring s = (jstring) (*env)->GetObjectArrayElement(env, parts, i);
    if (i > 0)
      strcat(key, ",");
    strcat(key, str(env, s, &held));
    release(env, s, held);
  }
  jstring result = (*env)->NewStringUTF(env, key);
  free(key);
  return result;
}
