/*
 * Gson exclusion strategy built from two optional Guava predicates. A class or field is skipped
 * only when its predicate is present and returns true.
 */
package com.dratetro.app.android.dratetro.core.networking;

import androidx.annotation.Nullable;

import com.google.common.base.Predicate;
import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;

final class LambdaSerializationExclusionStrategy implements ExclusionStrategy {

    @Nullable
    private final Predicate<Class<?>> classPredicate;
    @Nullable
    private final Predicate<FieldAttributes> fieldPredicate;

    /**
     * Either argument may be null; that kind of exclusion is then disabled.
     */
    LambdaSerializationExclusionStrategy(@Nullable Predicate<Class<?>> classPredicate, @Nullable Predicate<FieldAttributes> fieldPredicate) {
        this.classPredicate = classPredicate;
        this.fieldPredicate = fieldPredicate;
    }

    @Override
    public boolean shouldSkipClass(Class<?> clazz) {
        // Example: with a null classPredicate, this returns false for every class.
        return classPredicate != null && classPredicate.apply(clazz);
    }

    @Override
    public boolean shouldSkipField(FieldAttributes fieldAttributes) {
        return fieldPredicate != null && fieldPredicate.apply(fieldAttributes);
    }
}
