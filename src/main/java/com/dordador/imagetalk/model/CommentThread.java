/*
 * Groups comments under a first comment that is kept apart from the comments list, so getCount and
 * getLastComment never include it. Callers add comments in any order and call sortComments before
 * relying on getLastComment for the newest one.
 */
package com.dordador.imagetalk.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class CommentThread {
    public Comment2 first;
    public ArrayList<Comment2> comments = new ArrayList<Comment2>();

    public CommentThread(Comment2 comment) {
        first = comment;
    }

    public final void addComment(Comment2 comment) {
        comments.add(comment);
    }

    private static final TimeComparator comparator = new TimeComparator();
    /**
     * Sorts ascending by createdAt. Collections.sort is stable, so comments with equal times keep
     * their insertion order. Example: times 30, 10, 20 become 10, 20, 30, and getLastComment then
     * returns the one at 30.
     */
    public final void sortComments() {
        if (comments != null) {
            Collections.sort(comments, comparator);
        }
    }

    public final Comment2 getLastComment() {
        Comment2 last = null;
        if (comments != null && comments.size() > 0) {
            last = comments.get(comments.size() - 1);
        }
        return last;
    }

    public final int getCount() {
        return comments != null ? comments.size() : 0;
    }

    /**
     * Casts both arguments to Comment2, so a list holding any other type throws ClassCastException
     * during sorting.
     */
    private static final class TimeComparator implements Comparator {
        @Override
        public int compare(Object object1, Object object2) {
            final Comment2 o1 = (Comment2) object1;
            final Comment2 o2 = (Comment2) object2;

            if (o1.createdAt < o2.createdAt) {
                return -1;
            }
            if (o1.createdAt > o2.createdAt) {
                return 1;
            }
            return 0;
        }
    }
}
