/*
 * Unchecked exception for a database that stays locked; each constructor with arguments passes
 * them unchanged to the QuarantinedRuntimeException constructor of the same shape.
 */
package com.draratro.drbd.android.database.sqlite;

public class SQLiteDBLockedException extends com.draratro.drbd.java.lang.QuarantinedRuntimeException
{
    public SQLiteDBLockedException()
    {}

    public SQLiteDBLockedException(String message)
    {
        super(message);
    }

    public SQLiteDBLockedException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public SQLiteDBLockedException(Throwable cause)
    {
        super(cause);
    }
}
