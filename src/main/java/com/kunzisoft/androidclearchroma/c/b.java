/*
 * Declares two callback methods, each receiving a single int value.
 */
package com.kunzisoft.androidclearchroma.c;

public interface b {
    void b(int newValue);

    void c(int newValue);
}
