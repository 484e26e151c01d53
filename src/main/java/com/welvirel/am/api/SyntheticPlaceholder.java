/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.welvirel.am.api;

public class SyntheticPlaceholder {
}
