package com.draratro.drbd.reader.servicenwif;

/**
 * Carries no fields or methods.
 */
public class ServiceTaskParams {
}
