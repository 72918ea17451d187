/*
 * Names a LinkedBlockingDeque of tasks; all of its queue behavior comes from the superclass, and
 * the subclass adds only a serial version.
 */
package com.dordador.util;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Unbounded task queue for the worker threads: put() queues at the tail, putFirst() ahead of
 * everything waiting (stop tasks), take() blocks until a task is there.
 */
public class BlockingTaskQueue<T> extends LinkedBlockingDeque<T> {
	private static final long serialVersionUID = 1L;
}
