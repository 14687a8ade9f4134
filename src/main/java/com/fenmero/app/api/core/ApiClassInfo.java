/*
 * Describes one registered API: its ApiBase subclass plus an optional listener run on application
 * create and one run on terminate, all fixed once by Builder.
 */
package com.fenmero.app.api.core;

import android.content.Context;

class ApiClassInfo {
    private ApiClassInfo(
            Class<? extends ApiBase> apiClass,
            OnApplicationCreate createListener,
            OnApplicationTerminate terminateListener
    ) {
        this.apiClass = apiClass;
        this.createListener = createListener;
        this.terminateListener = terminateListener;
    }

    /**
     * Builder is the only way to make a record, since the constructor is private. It offers a
     * setter for the create listener but none for the terminate listener, so that field stays
     * null.
     */
    static class Builder {
        Builder(Class<? extends ApiBase> apiClass) {
            this.apiClass = apiClass;
        }

        Builder setCreateListener(OnApplicationCreate listener) {
            this.createListener = listener;
            return this;
        }

        ApiClassInfo build() {
            return new ApiClassInfo(apiClass, createListener, terminateListener);
        }

        private final Class<? extends ApiBase> apiClass;
        private OnApplicationCreate createListener;
        private OnApplicationTerminate terminateListener;
    }

    /**
     * All three fields are final; either listener may be null, so a caller must check before
     * invoking it.
     */
    final Class<? extends ApiBase> apiClass;
    final OnApplicationCreate createListener;
    final OnApplicationTerminate terminateListener;

    @FunctionalInterface
    interface OnApplicationCreate {
        void onApplicationCreate(Context context, ApiManager apiManager);
    }

    @FunctionalInterface
    interface OnApplicationTerminate {
        void onApplicationTerminate(Context context, ApiManager apiManager);
    }
}
