package com.lormefen.swiftnav;

/**
 * Marks the app's screens. The screens share no constants yet: each keeps its own.
 */
public interface Constants {
}
