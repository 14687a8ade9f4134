/*
 * Runs a `JsonPostTask` on a private cached thread pool, either blocking for its `StatusHolder`
 * result or firing it without waiting. The nested `Builder` takes a `Context` and then the
 * endpoint, listener and parser, and `build` copies them into the fetcher. Each `fetch` or
 * `fetchAsync` call creates a fresh task from the same stored fields.
 */
package ad.request;

import android.content.Context;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AdFetcher
{
    /**
     * Each `AdFetcher` owns its own pool, which starts threads on demand and reuses idle ones.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private final int version = 1;
    private Context 	context;
    private Endpoint    params;
    private	ApiRequest 	listener;
    private	ApiParser   parser;
    private boolean     enabled;

    public AdFetcher(Builder builder) {
        this.context  	= builder.context;
        this.params     = builder.params;
        this.listener   = builder.listener;
        this.parser     = builder.parser;
        this.enabled    = builder.enabled;
    }

    /**
     * Blocks the caller for at most one minute. A `JSONException` thrown inside the task arrives
     * here wrapped in an `ExecutionException`. A timeout only stops the wait, not the task. The
     * cast is needed because `JsonPostTask` is a raw `Callable`.
     */
    public StatusHolder fetch() throws InterruptedException, ExecutionException, TimeoutException {
        StatusHolder retStatus = (StatusHolder) this.executor.submit(new JsonPostTask(this.context, this.params, this.listener, this.parser)).get(1, TimeUnit.MINUTES);
        return retStatus;
    }

    /**
     * The returned `Future` is dropped, so the task's result and any exception it throws are never
     * seen by the caller.
     */
    public void fetchAsync() {
        this.executor.submit(new JsonPostTask(this.context, this.params, this.listener, this.parser));
    }

    /**
     * `params` must be set before fetching. The task constructor runs on the caller's thread and
     * calls `params.getUrl`, so a null endpoint fails there, not in the pool.
     */
    public static class Builder
    {
        private Context 	context;
        private Endpoint    params;
        private	ApiRequest 	listener;
        private	ApiParser   parser;
        private boolean     enabled;

        public Builder setParams(Endpoint params) {
            this.params     = params;
            return this;
        }

        public Builder setListener(ApiRequest listener) {
            this.listener   = listener;
            return  this;
        }

        public Builder setParser(ApiParser parser) {
            this.parser = parser;
            return  this;
        }

        /**
         * No setter changes `enabled`, so built fetchers always carry `false`.
         */
        public Builder(Context context) {
            this.context    = context;
            this.enabled    = false;
        }

        public AdFetcher build() {
            return new AdFetcher(this);
        }
    }
}
