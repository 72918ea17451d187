/*
 * Declares no members of its own; it joins MessageQueue with a raw
 * java.util.concurrent.BlockingQueue.
 */
package com.dordador.util;

import java.util.concurrent.BlockingQueue;

public interface WorkQueue extends MessageQueue, BlockingQueue {

}
