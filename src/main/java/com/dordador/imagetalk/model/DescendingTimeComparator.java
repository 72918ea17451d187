/*
 * Orders Timestamped items newest first. For timestamps 5 and 3, compare returns -1, so 5 is
 * placed before 3. Any element that is not Timestamped fails the cast.
 */
package com.dordador.imagetalk.model;

import java.util.Comparator;

public final class DescendingTimeComparator implements Comparator{
    @Override
    public final int compare(Object left, Object right){
        Timestamped item1 = (Timestamped)left;
        Timestamped item2 = (Timestamped)right;
        return item1.getTimestamp() > item2.getTimestamp() ? -1 :
               (item1.getTimestamp() < item2.getTimestamp() ? 1 : 0);
    }
}
