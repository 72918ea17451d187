/*
 * Gives Identifiable items a single timestamp, which DescendingTimeComparator uses to order them
 * newest first.
 */
package com.dordador.imagetalk.model;

public abstract class Timestamped extends Identifiable
{
    public abstract long getTimestamp();
}
