package org.lantevik.oronbox;

import androidx.core.content.FileProvider;

/**
 * Adds no behaviour of its own; everything comes from FileProvider.
 */
public final class ApkFileProvider extends FileProvider {
}
