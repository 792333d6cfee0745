/*
 * Declares an empty final class with no members or behavior.
 */
package com.valbenex.result;

public final class Backport0 {
}
