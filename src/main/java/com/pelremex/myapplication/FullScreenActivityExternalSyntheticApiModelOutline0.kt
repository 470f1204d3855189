/*
 * Declares an empty public final class with no fields or methods.
 */
package com.pelremex.myapplication

public final class `FullScreenActivity$$ExternalSyntheticApiModelOutline0` {
}
