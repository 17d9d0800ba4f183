/*
 * Declares a final class with no constants, fields or methods.
 */
package com.draratro.drbd.reader.pushservice.constants;

public final class PushServiceConstants {
}
