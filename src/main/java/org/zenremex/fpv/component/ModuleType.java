package org.zenremex.fpv.component;

/** Kinds of installable module. */
public enum ModuleType {
    /**
     * Declaration order sets ordinal() and values() order, so append new kinds.
     */
    PAYLOAD_BAY,
    WARHEAD,
    DART_GUN,
    STORAGE,
    TARGETING,
    ROCKET_POD
}
