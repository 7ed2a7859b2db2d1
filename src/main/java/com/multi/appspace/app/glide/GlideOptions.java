/*
 * A subclass of Glide's RequestOptions whose fluent methods return GlideOptions, so call chains
 * keep the subclass type. Each static Of factory starts a fresh instance and applies one setting.
 * The six transform and animate factories instead build one shared instance on first use, store it
 * in a static field and mark it with autoClone. Every instance override calls the base method and
 * casts the result. The cast holds because the base returns either this object or a clone of it.
 */
package com.multi.appspace.app.glide;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * {@link com.bumptech.glide.request.RequestOptions} whose builder methods return
 * {@link GlideOptions}.
 */
@SuppressWarnings({"unused", "CheckResult", "deprecation"})
public final class GlideOptions extends RequestOptions implements Cloneable {
  // Shared result of fitCenterOf, null until first use. Because it is autoClone'd, a later
  // modifying call on it produces a copy and the shared value stays unchanged.
  private static GlideOptions fitCenterOptions;
  // Shared result of centerInsideOf, with the same lazy and autoClone behavior as the field above.
  private static GlideOptions centerInsideOptions;
  // Shared result of centerCropOf, built lazily and autoClone'd.
  private static GlideOptions centerCropOptions;
  // Shared result of circleCropOf, built lazily and autoClone'd.
  private static GlideOptions circleCropOptions;
  // Shared result of dontTransformOf, built lazily and autoClone'd.
  private static GlideOptions dontTransformOptions;
  // Shared result of dontAnimateOf, built lazily and autoClone'd.
  private static GlideOptions dontAnimateOptions;

  /**
   * @see RequestOptions#sizeMultiplierOf(float)
   */
  @CheckResult
  @NonNull
  public static GlideOptions sizeMultiplierOf(@FloatRange(from = 0.0, to = 1.0) float value) {
    // Returns a fresh instance, so the caller may keep changing it. The value ranges from 0 to 1;
    // for example, 0.5 loads at half the target size.
    return new GlideOptions().sizeMultiplier(value);
  }

  /**
   * @see RequestOptions#circleCropOf()
   */
  @CheckResult
  @NonNull
  public static GlideOptions circleCropOf() {
    // Built once and then returned to every caller. autoClone makes any later change act on a
    // copy, so the shared instance keeps only circleCrop.
    if (circleCropOptions == null) {
      circleCropOptions =
        new GlideOptions().circleCrop().autoClone();
    }
    return circleCropOptions;
  }

  /**
   * @see RequestOptions#priorityOf(Priority)
   */
  @CheckResult
  @NonNull
  public static GlideOptions priorityOf(@NonNull Priority value) {
    // A fresh instance carrying only the given priority.
    return new GlideOptions().priority(value);
  }

  /**
   * @see RequestOptions#errorOf(int)
   */
  @CheckResult
  @NonNull
  public static GlideOptions errorOf(@DrawableRes int value) {
    // Takes a resource id; errorDrawableOf is the Drawable version under a separate name.
    return new GlideOptions().error(value);
  }

  /**
   * @see RequestOptions#errorOf(Drawable)
   */
  @CheckResult
  @NonNull
  public static GlideOptions errorDrawableOf(@Nullable Drawable value) {
    // The Drawable version of errorOf; the annotation allows a null value.
    return new GlideOptions().error(value);
  }

  /**
   * @see RequestOptions#skipMemoryCacheOf(boolean)
   */
  @CheckResult
  @NonNull
  public static GlideOptions skipMemoryCacheOf(boolean value) {
    // With true, requests that use these options bypass the memory cache.
    return new GlideOptions().skipMemoryCache(value);
  }

  /**
   * @see RequestOptions#placeholderOf(int)
   */
  @CheckResult
  @NonNull
  public static GlideOptions placeholderOf(@DrawableRes int value) {
    // Takes a resource id; placeholderDrawableOf takes a Drawable.
    return new GlideOptions().placeholder(value);
  }

  /**
   * @see RequestOptions#placeholderOf(Drawable)
   */
  @CheckResult
  @NonNull
  public static GlideOptions placeholderDrawableOf(@Nullable Drawable value) {
    // Accepts a null Drawable, as the annotation allows.
    return new GlideOptions().placeholder(value);
  }

  /**
   * @see RequestOptions#overrideOf(int)
   */
  @CheckResult
  @NonNull
  public static GlideOptions overrideOf(int value) {
    // One size sets both width and height, so 200 requests 200 by 200.
    return new GlideOptions().override(value);
  }

  /**
   * @see RequestOptions#diskCacheStrategyOf(DiskCacheStrategy)
   */
  @CheckResult
  @NonNull
  public static GlideOptions diskCacheStrategyOf(@NonNull DiskCacheStrategy value) {
    // A fresh instance with only the given disk cache strategy.
    return new GlideOptions().diskCacheStrategy(value);
  }

  /**
   * @see RequestOptions#signatureOf(Key)
   */
  @CheckResult
  @NonNull
  public static GlideOptions signatureOf(@NonNull Key value) {
    // The key becomes part of the cache key, so a new key makes the image load again instead of
    // coming from cache.
    return new GlideOptions().signature(value);
  }

  /**
   * @see RequestOptions#fitCenterOf()
   */
  @CheckResult
  @NonNull
  public static GlideOptions fitCenterOf() {
    // Built once and shared, like the other cached factories; autoClone shields it from change.
    if (fitCenterOptions == null) {
      fitCenterOptions =
        new GlideOptions().fitCenter().autoClone();
    }
    return fitCenterOptions;
  }

  /**
   * @see RequestOptions#frameOf(long)
   */
  @CheckResult
  @NonNull
  public static GlideOptions frameOf(@IntRange(from = 0) long value) {
    // The time, in microseconds, of the video frame to decode; it must be zero or more.
    return new GlideOptions().frame(value);
  }

  /**
   * @see RequestOptions#overrideOf(int, int)
   */
  @CheckResult
  @NonNull
  public static GlideOptions overrideOf(int width, int height) {
    // Width and height are set separately, so (300, 150) requests a 300 by 150 result.
    return new GlideOptions().override(width, height);
  }

  /**
   * @see RequestOptions#downsampleOf(DownsampleStrategy)
   */
  @CheckResult
  @NonNull
  public static GlideOptions downsampleOf(@NonNull DownsampleStrategy value) {
    // A fresh instance with only the given downsample strategy.
    return new GlideOptions().downsample(value);
  }

  /**
   * @see RequestOptions#centerInsideOf()
   */
  @CheckResult
  @NonNull
  public static GlideOptions centerInsideOf() {
    // Cached and autoClone'd like fitCenterOf.
    if (centerInsideOptions == null) {
      centerInsideOptions =
        new GlideOptions().centerInside().autoClone();
    }
    return centerInsideOptions;
  }

  /**
   * @see RequestOptions#timeoutOf(int)
   */
  @CheckResult
  @NonNull
  public static GlideOptions timeoutOf(@IntRange(from = 0) int value) {
    // Timeout in milliseconds, zero or more.
    return new GlideOptions().timeout(value);
  }

  /**
   * @see RequestOptions#dontTransformOf()
   */
  @CheckResult
  @NonNull
  public static GlideOptions dontTransformOf() {
    // Cached and autoClone'd. The shared options disable transformations.
    if (dontTransformOptions == null) {
      dontTransformOptions =
        new GlideOptions().dontTransform().autoClone();
    }
    return dontTransformOptions;
  }

  /**
   * @see RequestOptions#dontAnimateOf()
   */
  @CheckResult
  @NonNull
  public static GlideOptions dontAnimateOf() {
    // Cached and autoClone'd. The shared options disable animations.
    if (dontAnimateOptions == null) {
      dontAnimateOptions =
        new GlideOptions().dontAnimate().autoClone();
    }
    return dontAnimateOptions;
  }

  /**
   * @see RequestOptions#centerCropOf()
   */
  @CheckResult
  @NonNull
  public static GlideOptions centerCropOf() {
    // Cached and autoClone'd. The shared options apply a center crop.
    if (centerCropOptions == null) {
      centerCropOptions =
        new GlideOptions().centerCrop().autoClone();
    }
    return centerCropOptions;
  }

  /**
   * @see RequestOptions#formatOf(DecodeFormat)
   */
  @CheckResult
  @NonNull
  public static GlideOptions formatOf(@NonNull DecodeFormat value) {
    // Sets the decode format, for example DecodeFormat.PREFER_RGB_565, on a fresh instance.
    return new GlideOptions().format(value);
  }

  /**
   * @see RequestOptions#encodeFormatOf(Bitmap.CompressFormat)
   */
  @CheckResult
  @NonNull
  public static GlideOptions encodeFormatOf(
      @NonNull Bitmap.CompressFormat compressFormat) {
    // Sets the compression format used when bitmaps are encoded.
    return new GlideOptions().encodeFormat(compressFormat);
  }

  /**
   * @see RequestOptions#encodeQualityOf(int)
   */
  @CheckResult
  @NonNull
  public static GlideOptions encodeQualityOf(
      @IntRange(
          from = 0,
          to = 100
      ) int value) {
    // Encoding quality from 0 to 100; for example, 90 is high quality with some compression.
    return new GlideOptions().encodeQuality(value);
  }

  /**
   * @see RequestOptions#decodeOf(Class)
   */
  @CheckResult
  @NonNull
  public static GlideOptions decodeOf(@NonNull Class<?> clazz) {
    // Limits decoding to the given resource class.
    return new GlideOptions().decode(clazz);
  }

  /**
   * @see RequestOptions#transformOf(Transformation)
   */
  @CheckResult
  @NonNull
  public static GlideOptions transformOf(@NonNull Transformation<Bitmap> value) {
    // Applies one bitmap transformation to a fresh instance.
    return new GlideOptions().transform(value);
  }

  /**
   * @see RequestOptions#setOf(Option, Object)
   */
  @CheckResult
  @NonNull
  public static <T> GlideOptions setOf(@NonNull Option<T> option, @NonNull T value) {
    // A general option-value pair; the generic signature makes the value's type match the option's
    // type at compile time.
    return new GlideOptions().set(option, value);
  }

  /**
   * @see BaseRequestOptions#sizeMultiplier(float)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions sizeMultiplier(
      @FloatRange(from = 0.0, to = 1.0) float value) {
    // Every override below follows this pattern: call the base method, then narrow the result to
    // GlideOptions.
    return (GlideOptions) super.sizeMultiplier(value);
  }

  /**
   * @see BaseRequestOptions#skipMemoryCache(boolean)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions skipMemoryCache(boolean skip) {
    return (GlideOptions) super.skipMemoryCache(skip);
  }

  /**
   * @see BaseRequestOptions#useUnlimitedSourceGeneratorsPool(boolean)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions useUnlimitedSourceGeneratorsPool(boolean flag) {
    return (GlideOptions) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  /**
   * @see BaseRequestOptions#useAnimationPool(boolean)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions useAnimationPool(boolean flag) {
    return (GlideOptions) super.useAnimationPool(flag);
  }

  /**
   * @see BaseRequestOptions#circleCrop()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions circleCrop() {
    // Crops the image to a circle.
    return (GlideOptions) super.circleCrop();
  }

  /**
   * @see BaseRequestOptions#optionalCircleCrop()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCircleCrop() {
    // The optional variant applies only to resource types that have a matching transformation
    // registered and skips the others; circleCrop requires one.
    return (GlideOptions) super.optionalCircleCrop();
  }

  /**
   * @see BaseRequestOptions#priority(Priority)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions priority(@NonNull Priority priority) {
    return (GlideOptions) super.priority(priority);
  }

  /**
   * @see BaseRequestOptions#lock()
   */
  @Override
  @NonNull
  public GlideOptions lock() {
    // Not marked CheckResult, because it changes this instance in place. After lock, modifying
    // calls fail unless autoClone is also on.
    return (GlideOptions) super.lock();
  }

  /**
   * @see BaseRequestOptions#onlyRetrieveFromCache(boolean)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions onlyRetrieveFromCache(boolean flag) {
    // With true, the load fails instead of fetching from the source when nothing is cached.
    return (GlideOptions) super.onlyRetrieveFromCache(flag);
  }

  /**
   * @see BaseRequestOptions#signature(Key)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions signature(@NonNull Key key) {
    // Narrows the result of the base signature call.
    return (GlideOptions) super.signature(key);
  }

  /**
   * @see BaseRequestOptions#clone()
   */
  @CheckResult
  @Override
  public GlideOptions clone() {
    // Has no NonNull, unlike the other overrides. The copy is independent of this instance, and
    // changing it leaves the original untouched.
    return (GlideOptions) super.clone();
  }

  /**
   * @see BaseRequestOptions#set(Option, Object)
   */
  @CheckResult
  @Override
  @NonNull
  public <Y> GlideOptions set(@NonNull Option<Y> option, @NonNull Y value) {
    // The generic pair goes through the base method; only the return type is narrowed.
    return (GlideOptions) super.set(option, value);
  }

  /**
   * @see BaseRequestOptions#decode(Class)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions decode(@NonNull Class<?> clazz) {
    // Narrows the result of the base decode call.
    return (GlideOptions) super.decode(clazz);
  }

  /**
   * @see BaseRequestOptions#encodeFormat(Bitmap.CompressFormat)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions encodeFormat(@NonNull Bitmap.CompressFormat format) {
    // Narrows the result of the base encodeFormat call.
    return (GlideOptions) super.encodeFormat(format);
  }

  /**
   * @see BaseRequestOptions#encodeQuality(int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions encodeQuality(
      @IntRange(
          from = 0,
          to = 100
      ) int value) {
    // Quality stays within the annotated range of 0 to 100.
    return (GlideOptions) super.encodeQuality(value);
  }

  /**
   * @see BaseRequestOptions#format(DecodeFormat)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions format(@NonNull DecodeFormat format) {
    // Narrows the result of the base format call.
    return (GlideOptions) super.format(format);
  }

  /**
   * @see BaseRequestOptions#frame(long)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions frame(@IntRange(from = 0) long value) {
    // The frame time must be zero or more, as annotated.
    return (GlideOptions) super.frame(value);
  }

  /**
   * @see BaseRequestOptions#downsample(DownsampleStrategy)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions downsample(@NonNull DownsampleStrategy strategy) {
    // Narrows the result of the base downsample call.
    return (GlideOptions) super.downsample(strategy);
  }

  /**
   * @see BaseRequestOptions#timeout(int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions timeout(@IntRange(from = 0) int value) {
    // The timeout must be zero or more, as annotated.
    return (GlideOptions) super.timeout(value);
  }

  /**
   * @see BaseRequestOptions#optionalCenterCrop()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCenterCrop() {
    // Optional, so resource types without a registered center crop are skipped rather than
    // rejected.
    return (GlideOptions) super.optionalCenterCrop();
  }

  /**
   * @see BaseRequestOptions#centerCrop()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions centerCrop() {
    // The required form of center crop.
    return (GlideOptions) super.centerCrop();
  }

  /**
   * @see BaseRequestOptions#optionalFitCenter()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalFitCenter() {
    // The optional form of fit center.
    return (GlideOptions) super.optionalFitCenter();
  }

  /**
   * @see BaseRequestOptions#fitCenter()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions fitCenter() {
    // The required form of fit center.
    return (GlideOptions) super.fitCenter();
  }

  /**
   * @see BaseRequestOptions#optionalCenterInside()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions optionalCenterInside() {
    // The optional form of center inside.
    return (GlideOptions) super.optionalCenterInside();
  }

  /**
   * @see BaseRequestOptions#centerInside()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions centerInside() {
    // The required form of center inside.
    return (GlideOptions) super.centerInside();
  }

  /**
   * @see BaseRequestOptions#disallowHardwareConfig()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions disallowHardwareConfig() {
    // Narrows the result of the base disallowHardwareConfig call.
    return (GlideOptions) super.disallowHardwareConfig();
  }

  /**
   * @see BaseRequestOptions#diskCacheStrategy(DiskCacheStrategy)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
    // Narrows the result of the base diskCacheStrategy call.
    return (GlideOptions) super.diskCacheStrategy(strategy);
  }

  /**
   * @see BaseRequestOptions#override(int, int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions override(int width, int height) {
    // Width and height are passed through unchanged.
    return (GlideOptions) super.override(width, height);
  }

  /**
   * @see BaseRequestOptions#override(int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions override(int size) {
    // A single value is used for both dimensions.
    return (GlideOptions) super.override(size);
  }

  /**
   * @see BaseRequestOptions#placeholder(Drawable)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions placeholder(@Nullable  Drawable drawable) {
    // A null Drawable is accepted, as annotated.
    return (GlideOptions) super.placeholder(drawable);
  }

  /**
   * @see BaseRequestOptions#placeholder(int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions placeholder(@DrawableRes int resourceId) {
    // The placeholder is given as a resource id.
    return (GlideOptions) super.placeholder(resourceId);
  }

  /**
   * @see BaseRequestOptions#fallback(Drawable)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions fallback(@Nullable  Drawable drawable) {
    // Sets the drawable shown when the model being loaded is null; null is accepted.
    return (GlideOptions) super.fallback(drawable);
  }

  /**
   * @see BaseRequestOptions#fallback(int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions fallback(@DrawableRes int resourceId) {
    // Resource id form of fallback.
    return (GlideOptions) super.fallback(resourceId);
  }

  /**
   * @see BaseRequestOptions#error(Drawable)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions error(@Nullable  Drawable drawable) {
    // A null Drawable is accepted, as annotated.
    return (GlideOptions) super.error(drawable);
  }

  /**
   * @see BaseRequestOptions#error(int)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions error(@DrawableRes int resourceId) {
    // Resource id form of error.
    return (GlideOptions) super.error(resourceId);
  }

  /**
   * @see BaseRequestOptions#theme(Resources.Theme)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions theme(@Nullable  Resources.Theme theme) {
    // Sets the theme used when resolving resource ids for the placeholder, error and fallback
    // drawables.
    return (GlideOptions) super.theme(theme);
  }

  /**
   * @see BaseRequestOptions#autoClone()
   */
  @Override
  @NonNull
  public GlideOptions autoClone() {
    // Not marked CheckResult, because it changes this instance so later modifying calls act on a
    // clone; the cached factories rely on this.
    return (GlideOptions) super.autoClone();
  }

  /**
   * @see BaseRequestOptions#dontAnimate()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions dontAnimate() {
    // Narrows the result of the base dontAnimate call.
    return (GlideOptions) super.dontAnimate();
  }

  /**
   * @see BaseRequestOptions#dontTransform()
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions dontTransform() {
    // Narrows the result of the base dontTransform call.
    return (GlideOptions) super.dontTransform();
  }

  /**
   * @see BaseRequestOptions#apply(BaseRequestOptions)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions apply(@NonNull  BaseRequestOptions<?> o) {
    // Merges the values set in the other options into these; the other options may be of any
    // subclass.
    return (GlideOptions) super.apply(o);
  }

  /**
   * @see BaseRequestOptions#transforms(Transformation[])
   */
  @CheckResult
  @Override
  @NonNull
  @SafeVarargs
  @Deprecated
  public final GlideOptions transforms(
      @NonNull Transformation<Bitmap>... transformations) {
    // The deprecated varargs form. It is final because SafeVarargs is only allowed on methods that
    // cannot be overridden.
    return (GlideOptions) super.transforms( transformations);
  }

  /**
   * @see BaseRequestOptions#optionalTransform(Transformation)
   */
  @NonNull
  @CheckResult
  @Override
  public GlideOptions optionalTransform(@NonNull Transformation<Bitmap> transformation) {
    // Applies the transformation only where it fits the resource type.
    return (GlideOptions) super.optionalTransform(transformation);
  }

  /**
   * @see BaseRequestOptions#optionalTransform(Class, Transformation)
   */
  @NonNull
  @CheckResult
  @Override
  public <Y> GlideOptions optionalTransform(@NonNull Class<Y> resourceClass,
      @NonNull Transformation<Y> transformation) {
    // The class argument ties the transformation to one resource type.
    return (GlideOptions) super.optionalTransform(resourceClass, transformation);
  }

  /**
   * @see BaseRequestOptions#transform(Transformation)
   */
  @CheckResult
  @Override
  @NonNull
  public GlideOptions transform(@NonNull Transformation<Bitmap> transformation) {
    // The single required bitmap transformation.
    return (GlideOptions) super.transform(transformation);
  }

  /**
   * @see BaseRequestOptions#transform(Class, Transformation)
   */
  @CheckResult
  @Override
  @NonNull
  public <Y> GlideOptions transform(@NonNull Class<Y> resourceClass,
      @NonNull Transformation<Y> transformation) {
    // A required transformation for the given resource class.
    return (GlideOptions) super.transform(resourceClass, transformation);
  }

  /**
   * @see BaseRequestOptions#transform(Transformation[])
   */
  @CheckResult
  @Override
  @NonNull
  @SafeVarargs
  public final GlideOptions transform(@NonNull  Transformation<Bitmap>... transformations) {
    // Applies several transformations in order. It is final for the same SafeVarargs reason as
    // transforms.
    return (GlideOptions) super.transform(transformations);
  }
}
