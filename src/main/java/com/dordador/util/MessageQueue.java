/*
 * Declares a raw-typed Queue with no members of its own.
 */
package com.dordador.util;

import java.util.Queue;

public interface MessageQueue extends Queue {}
