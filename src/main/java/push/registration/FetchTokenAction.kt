/*
 * Builds a TokenHolder whose own ServiceRegistry maps Task to a TaskProvider that wraps the task
 * returned by FirebaseMessaging getToken. The token request is issued when invoke runs.
 * CheckRegistrationCoroutine later reads the Task back from holder.container and attaches its
 * listener.
 */
package push.registration

import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import core.ServiceRegistry

class FetchTokenAction(private val registrar: RegistrationManager) : Function1<ServiceRegistry, TokenHolder> {
    override fun invoke(container: ServiceRegistry): TokenHolder {
        val holder = TokenHolder()
        val newInstance = ServiceRegistry()
        val firebaseMessaging = FirebaseMessaging.getInstance()
        val instance = firebaseMessaging
        val task = instance.getToken()
        val task2 = task
        val taskProvider = TaskProvider(task2)
        newInstance.register(Task::class.java, taskProvider)
        holder.container = newInstance
        return holder
    }
}
