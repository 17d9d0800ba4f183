/*
 * Declares no fields or methods, so it holds no state and has no behavior.
 */
package com.draratro.drbd.reader.widget.readerstore.network.networkimpl;

public class HttpHeader {
}
