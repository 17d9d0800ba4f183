/*
 * Mutable holder for one reading-position sync request: the book, an opcode, the position string,
 * its etag, a percent, a created date and an optional error handler for cloud sync. All fields are
 * public, so writing percent directly skips the clamping in setPercent.
 */
package com.draratro.drbd.mobile.reader.librarycode.externalif;

import com.draratro.drbd.mobile.reader.librarycode.db.Book;

public class ReadingPositionIF {
  public Book book;

  public int opcode;

  public String readingPos;

  public String etag;

  public double percent;

  public String createdDate;

  /**
   * Null until a handler is set, so code reading it must allow for null.
   */
  public ICloudSyncErrorHandler readingPosSyncErrorHandler = null;

  public Book getBook() {
    return book;
  }

  public String getCreatedDate() {
    return createdDate;
  }

  public String getEtag() {
    return etag;
  }

  public int getOpcode() {
    return opcode;
  }

  public double getPercent() {
    return percent;
  }

  public String getReadingPos() {
    return readingPos;
  }

  public ICloudSyncErrorHandler getReadingPosSyncErrorHandler() {
    return this.readingPosSyncErrorHandler;
  }

  public void setBook(Book book) {
    this.book = book;
  }

  public void setCreatedDate(String createdDate) {
    this.createdDate = createdDate;
  }

  public void setEtag(String etag) {
    this.etag = etag;
  }

  public void setOpcode(int opcode) {
    this.opcode = opcode;
  }

  /**
   * Clamps the value into 0 to 100: -5 becomes 0, 120 becomes 100 and 42.5 is stored unchanged.
   */
  public void setPercent(double percent) {
    // Make sure the percent is within the range of 0 to 100
    if (percent < 0) {
      this.percent = 0;
    } else if (percent > 100) {
      this.percent = 100;
    } else {
      this.percent = percent;
    }
  }

  public void setReadingPos(String readingPos) {
    this.readingPos = readingPos;
  }

  public void setReadingPosSyncErrorHandler(ICloudSyncErrorHandler handler) {
    this.readingPosSyncErrorHandler = handler;
  }
}
