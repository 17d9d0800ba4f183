/*
 * Runs a keyword search through an IEpubView2 and forwards its events to an ICallback. search
 * stores the query and calls next. next starts the view's search and moves startCfiString to the
 * end of each reported result, so a later next continues after the last hit. next also maps the
 * view's return code to 0, 1 or 2.
 */
package com.draratro.drbd.epubreader2;

import logging.Logger2;

/**
 * <p>
 * Search feature in EPUB
 * </p>
 *
 */
class SearchFeature implements ISearchFeature{

  private IEpubView2 mEpubView;
  private int nBeforeText;
  private int nAfterText;
  private int nMaxResults;
  private String startCfiString;
  private String keyword;
  private ICallback mCallback;

  private SearchFeature(ICallback callback, IEpubView2 epubView) {
    mCallback = callback;
    mEpubView = epubView;

  }

  /**
   * Static so the anonymous search callback can advance the cursor on its enclosing instance.
   */
  public static void setStartCfiString(SearchFeature searchFeature, String cfiString) {
    searchFeature.startCfiString = cfiString;

  }

  public static ISearchFeature newInstance(ICallback callback, IEpubView2 epubView) {
    return new SearchFeature(callback, epubView);

  }

  @Override
  public void callOnCompleted(int errCode) {
    mCallback.onCompleted(this, errCode);

  }

  @Override
  public void callOnInitialized() {
    mCallback.onInitialized(this);

  }

  @Override
  public void callOnProgress(IEpubSearchResult searchResult) {
    mCallback.onProgress(this, searchResult);

  }

  @Override
  public void callOnTerminated() {
    mCallback.onTerminated(this);

  }

  @Override
  public void cancelSearch() {
    mEpubView.cancelSearch();
  }

  @Override
  public int next() {
    Logger2.log(startCfiString);

    int errCode = mEpubView.search(keyword, nBeforeText, nAfterText, nMaxResults, startCfiString, new IEpubView2.ISearchCallback() {

      @Override
      public void onCompleted() {
        // Completion is always reported with error code 0; failures surface only through next's
        // return value.
        callOnCompleted(0); //no error

      }

      @Override
      public void onProgress(IEpubSearchResult searchResult) {
    	if (searchResult != null) {
          // A null result leaves the cursor unchanged but is still forwarded to the callback.
          setStartCfiString(SearchFeature.this, searchResult.getEndCfiString());

    	}

        callOnProgress(searchResult);

      }

    });

    int errCode2 = 0;

    // 0 and 1 pass through unchanged; any other value, such as -1 or 5, becomes 2.
    switch (errCode) {
      case 0:
        break;

      case 1:
        errCode2 = 1;
        break;

      default:
        errCode2 = 2;
        break;

    }

    return errCode2;

  } //next()

  @Override
  public int search(String keyword, int nBeforeText, int nAfterText, int nMaxResults, String startCfiString) {
    this.keyword = keyword;
    this.nBeforeText = nBeforeText;
    this.nAfterText = nAfterText;
    this.nMaxResults = nMaxResults;
    this.startCfiString = startCfiString;

    return next();

  }

}
