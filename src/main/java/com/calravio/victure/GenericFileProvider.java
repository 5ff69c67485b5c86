/*
 * Declares an empty FileProvider subclass that inherits all its behavior.
 */
package com.calravio.victure;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
