/*
 * Holds a job's tag, its synchronous flag and the runnable to run.
 */
package task

internal class Job(val tag: String, val isSynchronous: Boolean, val runnable: Runnable)
