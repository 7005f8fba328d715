/*
 * Declares a single callback method that receives one int value.
 */
package com.kunzisoft.androidclearchroma.c;

public interface a_2 {
    void a_(int newValue);
}
