package com.jaldavia.app;

/**
 * Marks a fragment that its host may show with an animated transition. It asks for no methods.
 */
public interface AnimateFragmentInterface {
}
