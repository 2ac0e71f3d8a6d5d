/*
 * Contract for adding and removing jobs, each with a Boolean result, and for running runnables.
 */
package task

internal interface TaskQueue {

    fun addJob(job: Job): Boolean

    fun removeJob(job: Job): Boolean

    fun executeRunnable(runnable: Runnable)

    fun submitRunnable(runnable: Runnable)

}
