// Stand-in for the engine's task list: finishes once every added task has finished.
package rs.core.task

class TaskList : Task() {
    private val tasks = mutableListOf<Task>()

    fun add(task: Task) {
        tasks.add(task)
    }

    fun addOrNot(task: Task?) {
        if (task != null) add(task)
    }

    override fun doStart() {
        if (tasks.isEmpty()) return super.doStart()
        for (task in tasks) {
            task.onFinishSignal.add<Any?> { if (tasks.all { it.isFinished }) done() }
            task.start()
        }
    }

    override fun doCancel() = tasks.forEach { it.cancel() }
}
