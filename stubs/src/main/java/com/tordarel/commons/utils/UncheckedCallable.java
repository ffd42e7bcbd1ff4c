/*
 * Stand-in for the shared commons library's UncheckedCallable: a Callable that throws no checked
 * exception.
 */
package com.tordarel.commons.utils;

import java.util.concurrent.Callable;

@FunctionalInterface
public interface UncheckedCallable<V> extends Callable<V> {

	@Override
	V call();
}
