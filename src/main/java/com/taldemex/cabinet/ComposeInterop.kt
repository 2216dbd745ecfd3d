package com.taldemex.cabinet

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

/**
 * Hands a composable lambda instance (ComposableLambda) on as the function type its caller expects.
 * An unchecked generic cast: a checked `as` of a function type fails on the lambda's arity.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> Any.asContent(): T = this as T

/** Runs ordinary composable [content] for a lowered caller that passes its composer explicitly. */
@Suppress("UNCHECKED_CAST")
internal fun lowered(composer: Composer, changed: Int, content: @Composable () -> Unit) =
    (content as (Composer, Int) -> Unit)(composer, changed)
