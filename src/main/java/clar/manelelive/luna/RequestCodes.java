package clar.manelelive.luna;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents. Each call returns a code no earlier call returned in
 * this process, so two PendingIntents for the same component never share one.
 */
public class RequestCodes
{
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next()
    {
        return lastCode.incrementAndGet();
    }
}
