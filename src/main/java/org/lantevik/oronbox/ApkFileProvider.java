package org.lantevik.oronbox;

import provider.RootResolver;

/**
 * Adds no behaviour of its own; everything comes from RootResolver.
 */
public final class ApkFileProvider extends RootResolver {
}
