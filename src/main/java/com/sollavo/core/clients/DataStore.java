package com.sollavo.core.clients;

/**
 * A store of data held for the whole app. Listeners registered under a key hear when the model
 * of that key arrives or fails to load.
 */
public interface DataStore {

    interface ModelsListener {
        void onModelFetched(String notification, Object model);

        void onModelFetchFailed(String notification, Throwable throwable);
    }
}
