package com.draratro.drbd.epubreader2;

/**
 * Text search in the open book. Results arrive one by one through the callback; next goes on
 * from the end of the last result.
 */
public interface ISearchFeature {

    interface ICallback {
        /**
         * errCode reports how the search ended.
         */
        void onCompleted(ISearchFeature searchFeature, int errCode);

        void onInitialized(ISearchFeature searchFeature);

        void onProgress(ISearchFeature searchFeature, IEpubSearchResult searchResult);

        void onTerminated(ISearchFeature searchFeature);
    }

    /**
     * Each call method passes this feature to the matching method of the callback.
     */
    void callOnCompleted(int errCode);

    void callOnInitialized();

    void callOnProgress(IEpubSearchResult searchResult);

    void callOnTerminated();

    void cancelSearch();

    int next();

    int search(String keyword, int nBeforeText, int nAfterText, int nMaxResults, String startCfiString);
}
