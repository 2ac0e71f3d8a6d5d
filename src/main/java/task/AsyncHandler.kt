/*
 * Runs jobs off the calling thread. execute hands a job to a cached pool so it runs in parallel
 * with others, while submit queues it on a single thread so jobs run one after another in
 * submission order. Each job's runnable is wrapped so that onComplete is then called with the job.
 * If an executor refuses a runnable, the error is logged and not rethrown.
 */
package task

import java.util.concurrent.Executors
import logger.Logger

internal class AsyncHandler {

    private val tag = "Core_AsyncHandler"

    private val cachedPool = Executors.newCachedThreadPool()

    private val singlePool = Executors.newSingleThreadExecutor()

    // executes the job parallel to other
    fun execute(job: Job, onComplete: ((Job) -> Unit)) {
        val runnable = Runnable {
            job.runnable.run()
            onComplete.invoke(job)
        }
        executeRunnable(runnable)
    }

    private fun executeRunnable(runnable: Runnable) {
        try {
            cachedPool.execute(runnable)
        } catch (throwable: Throwable) {
            Logger.print(1, throwable) {
                "$tag execute() : "
            }
        }
    }

    // submits the job in queue executor, current task will only be executed once above task is completed
    fun submit(job: Job, onComplete: ((Job) -> Unit)) {
        val runnable = Runnable {
            // Job errors are caught and logged, so onComplete still runs and the single thread
            // moves on to the next queued job.
            try {
                job.runnable.run()
            } catch (throwable: Throwable) {
                Logger.print(1, throwable) {
                    "$tag submit() : "
                }
            }
            onComplete.invoke(job)
        }
        submitRunnable(runnable)
    }

    private fun submitRunnable(runnable: Runnable) {
        try {
            singlePool.submit(runnable)
        } catch (throwable: Throwable) {
            Logger.print(1, throwable) {
                "$tag submit() : "
            }
        }
    }
}
