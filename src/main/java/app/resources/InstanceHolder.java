/*
 * Declares only a static, mutable field typed as this class itself.
 */
package app.resources;

public final class InstanceHolder
{
    public static InstanceHolder instance;
}
