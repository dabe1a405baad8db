package com.moloco.sdk.internal

/**
 * Represents a result of an operation that can either succeed with a value of type [R] or fail with
 * an error of type [E].
 *
 * @param R The type of the success value.
 * @param E The type of the error value.
 */
internal sealed class Result<R, E> {
    /**
     * Represents a successful result.
     *
     * @param R The type of the success value.
     * @param E The type of the error value.
     * @property value The success value.
     */
    class Success<R, E> (val value: R) : Result<R, E>()

    /**
     * Represents a failed result.
     *
     * @param R The type of the success value.
     * @param E The type of the error value.
     * @property value The error value.
     */
    class Failure<R, E> (val value: E) : Result<R, E>()
}
