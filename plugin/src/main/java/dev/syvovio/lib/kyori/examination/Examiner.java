/*
 * Defines a visitor that turns a value into a result of type R, with one overload per primitive,
 * primitive array, String and Object. The default examine(Examinable) forwards the object's name
 * and property stream to the two-argument overload.
 */
package dev.syvovio.lib.kyori.examination;

import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Examiner<R> {

  default @NotNull R examine(final @NotNull Examinable examinable) {
    return this.examine(examinable.examinableName(), examinable.examinableProperties());
  }

  @NotNull R examine(final @NotNull String name, final @NotNull Stream<? extends ExaminableProperty> properties);

  /**
   * Object, String and array inputs may be null, but every overload must still return a non-null
   * R, so implementations need a rendering for null.
   */
  @NotNull R examine(final @Nullable Object object);

  @NotNull R examine(final boolean b);

  @NotNull R examine(final boolean @Nullable [] bs);

  @NotNull R examine(final byte b);

  @NotNull R examine(final byte @Nullable [] bs);

  @NotNull R examine(final char c);

  @NotNull R examine(final char @Nullable [] cs);

  @NotNull R examine(final double d);

  @NotNull R examine(final double @Nullable [] ds);

  @NotNull R examine(final float f);

  @NotNull R examine(final float @Nullable [] fs);

  @NotNull R examine(final int i);

  @NotNull R examine(final int @Nullable [] is);

  @NotNull R examine(final long l);

  @NotNull R examine(final long @Nullable [] ls);

  @NotNull R examine(final short s);

  @NotNull R examine(final short @Nullable [] ss);

  @NotNull R examine(final @Nullable String string);
}
