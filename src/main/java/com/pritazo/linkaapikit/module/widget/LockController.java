/*
 * Declares an empty class; it has no fields or methods.
 */
package com.pritazo.linkaapikit.module.widget;

public class LockController {
}
