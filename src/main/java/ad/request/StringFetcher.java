/*
 * Runs an `AdRequestTask` on a private cached thread pool and blocks up to one minute for the
 * response string. The builder supplies the context, base URL and SDK key. The URL and key default
 * to empty strings when unset.
 */
package ad.request;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class StringFetcher
{
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final int version = 1;
    private Context 	context;
    private String 		baseUrl;
    private boolean     enabled;
    private String      sdkKey;

    public StringFetcher(Builder builder) {
        this.context  	= builder.context;
        this.enabled    = builder.enabled;
        this.baseUrl    = builder.baseUrl;
        this.sdkKey     = builder.sdkKey;
    }

    /**
     * The result is an empty string when the request fails or returns non-200. Interruption, task
     * exceptions and the one-minute timeout surface as the declared checked exceptions.
     */
    public String fetch() throws InterruptedException, ExecutionException, TimeoutException {
        String retValue = (String) this.executor.submit(new AdRequestTask(this.context, this.baseUrl, this.sdkKey)).get(1, TimeUnit.MINUTES);
        return retValue;
    }

    public static class Builder
    {
        private Context 	context;
        private String 		baseUrl;
        private boolean     enabled;
        private String      sdkKey;

        /**
         * `enabled` has no setter and stays `false`. `baseUrl` must be set before `fetch`, because
         * an empty string cannot form a URL.
         */
        public Builder(Context context) {
            this.context    = context;
            this.enabled    = false;
            this.baseUrl    = "";
            this.sdkKey     = "";
        }

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl    = baseUrl;
            return this;
        }

        public StringFetcher build() {
            return new StringFetcher(this);
        }

        public Builder setSdkKey(String sdkKey) {
            this.sdkKey = sdkKey;
            return this;
        }
    }
}
