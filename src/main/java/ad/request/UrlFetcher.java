/*
 * Fetches a caller-supplied URL by running an `HttpGetTask` on a private cached thread pool.
 */
package ad.request;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class UrlFetcher
{
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final int version = 1;
    private Context 	context;
    private boolean     enabled;

    public UrlFetcher(Builder builder) {
        this.context  	= builder.context;
        this.enabled    = builder.enabled;
    }

    /**
     * Each call creates a new task and blocks for up to one minute. An empty string means a
     * non-200 status or a logged I/O error. A `TimeoutException` stops only the wait, not the
     * request.
     */
    public String fetch(String url) throws InterruptedException, ExecutionException, TimeoutException {
        String retString = (String) this.executor.submit(new HttpGetTask(this.context, url)).get(1, TimeUnit.MINUTES);

        return retString;
    }

    static public class Builder
    {
        private Context 	context;
        private boolean     enabled;

        /**
         * `enabled` is fixed to `false`, since the builder offers no way to change it.
         */
        public Builder(Context context) {
            this.context    = context;
            this.enabled    = false;
        }

        public UrlFetcher build() {
            return new UrlFetcher(this);
        }
    }
}
