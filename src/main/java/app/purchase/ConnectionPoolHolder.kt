/*
 * Wraps an OkHttp RealConnectionPool, building one on the shared TaskRunner when only idle limits
 * are given.
 */
package app.purchase

import okhttp3.internal.concurrent.TaskRunner
import okhttp3.internal.connection.RealConnectionPool
import java.util.concurrent.TimeUnit

class ConnectionPoolHolder(val pool: RealConnectionPool) {

    /**
     * Defaults to at most 5 idle connections, each kept for 5 minutes.
     */
    constructor() : this(5, 5, TimeUnit.MINUTES)

    constructor(maxIdleConns: Int, keepAliveDuration: Long, timeUnit: TimeUnit) : this(
        RealConnectionPool(
            TaskRunner.INSTANCE,
            maxIdleConns,
            keepAliveDuration,
            timeUnit
        )
    )
}
