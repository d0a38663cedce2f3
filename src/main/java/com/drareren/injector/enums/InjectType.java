package com.drareren.injector.enums;

/** How the game folder is reached: plain files, a SAF tree grant (old or new path form), or Shizuku. */
public enum InjectType {
    LEGACY,
    OLD_PERMISSION,
    NEW_PERMISSION,
    SHIZUKU
}
