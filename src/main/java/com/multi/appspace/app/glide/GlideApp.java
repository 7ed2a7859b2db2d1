/*
 * A static entry point over Glide that forwards each call to the matching Glide static method
 * without adding behavior. The with-style methods cast Glide's request manager to GlideRequests,
 * so they depend on Glide producing that type; otherwise the cast throws ClassCastException. The
 * init and tearDown methods act on Glide's process-wide singleton. A test that calls initWithGlide
 * or initWithBuilder therefore affects every later getGlide call until tearDown runs.
 */
package com.multi.appspace.app.glide;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;

import java.io.File;

@SuppressWarnings("deprecation")
public final class GlideApp {
  /**
   * The private constructor leaves the class as a holder of static methods only.
   */
  private GlideApp() { }

  /**
   * @see Glide#init(Glide)
   */
  @Deprecated
  @VisibleForTesting
  @SuppressLint("VisibleForTests")
  public static void initWithGlide(Glide glide) {
    // Replaces the singleton with the given instance. The method is deprecated and annotated for
    // test use.
    Glide.init(glide);
  }

  /**
   * @see Glide#tearDown()
   */
  @VisibleForTesting
  @SuppressLint("VisibleForTests")
  public static void tearDown() {
    // Clears the singleton, so the next getGlide call builds a fresh one.
    Glide.tearDown();
  }

  /**
   * @see Glide#get(Context)
   */
  @NonNull
  public static Glide getGlide(@NonNull Context context) {
    // Glide builds its singleton lazily on the first call and returns that same instance
    // afterwards.
    return Glide.get(context);
  }

  /**
   * @see Glide#init(Context, GlideBuilder)
   */
  @VisibleForTesting
  @SuppressLint("VisibleForTests")
  public static void initWithBuilder(@NonNull Context context, @NonNull GlideBuilder builder) {
    // Builds the singleton from the given builder instead of the default configuration; annotated
    // for test use.
    Glide.init(context, builder);
  }

  /**
   * @see Glide#with(Context)
   */
  @NonNull
  public static GlideRequests withContext(@NonNull Context context) {
    // Glide ties the returned requests to the lifecycle of the given target. For example, an
    // application context keeps them running for the whole process.
    return (GlideRequests) Glide.with(context);
  }

  /**
   * @see Glide#with(Activity)
   */
  @NonNull
  public static GlideRequests withActivity(@NonNull Activity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /**
   * @see Glide#with(androidx.fragment.app.FragmentActivity)
   */
  @NonNull
  public static GlideRequests withFragmentActivity(@NonNull androidx.fragment.app.FragmentActivity activity) {
    return (GlideRequests) Glide.with(activity);
  }

  /**
   * @see Glide#with(Fragment)
   */
  @Deprecated
  @NonNull
  public static GlideRequests withFragment(@NonNull Fragment fragment) {
    // Takes the deprecated platform android.app.Fragment; withSupportFragment covers the androidx
    // Fragment.
    return (GlideRequests) Glide.with(fragment);
  }

  /**
   * @see Glide#with(androidx.fragment.app.Fragment)
   */
  @NonNull
  public static GlideRequests withSupportFragment(@NonNull androidx.fragment.app.Fragment fragment) {
    return (GlideRequests) Glide.with(fragment);
  }

  /**
   * @see Glide#with(View)
   */
  @NonNull
  public static GlideRequests withView(@NonNull View view) {
    return (GlideRequests) Glide.with(view);
  }

  /**
   * @see Glide#getPhotoCacheDir(Context)
   */
  @Nullable
  public static File getPhotoCacheDir(@NonNull Context context) {
    // Can return null when no cache directory is available, so callers must check the result.
    return Glide.getPhotoCacheDir(context);
  }

  /**
   * @see Glide#getPhotoCacheDir(Context, String)
   */
  @Nullable
  public static File getPhotoCacheDirNamed(@NonNull Context context, @NonNull String cacheName) {
    return Glide.getPhotoCacheDir(context, cacheName);
  }

  /**
   * @see Glide#enableHardwareBitmaps()
   */
  @VisibleForTesting
  @SuppressLint("VisibleForTests")
  public static void enableHardwareBitmaps() {
    // Like the other setup methods here, this is annotated for test use only.
    Glide.enableHardwareBitmaps();
  }
}
