/*
 * A registry factory that ignores its argument and always returns the same Task.
 */
package push.registration

import core.ServiceRegistry
import com.google.android.gms.tasks.Task

class TaskProvider(private val task: Task<*>) : (ServiceRegistry) -> Any{
    override fun invoke(p1: ServiceRegistry): Any {
        return task
    }

}
