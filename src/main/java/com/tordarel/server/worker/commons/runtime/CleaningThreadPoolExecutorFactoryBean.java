/*
 * Spring factory bean whose pool is a ContextThreadPoolExecutor instead of a plain
 * ThreadPoolExecutor. It keeps every pool setting that the base factory bean passes in.
 */
package com.tordarel.server.worker.commons.runtime;

import com.tordarel.server.commons.ContextThreadPoolExecutor;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.scheduling.concurrent.ThreadPoolExecutorFactoryBean;

/**
 * FactoryBean that exposes a {@link ContextThreadPoolExecutor} object.
 *
 */
public class CleaningThreadPoolExecutorFactoryBean extends ThreadPoolExecutorFactoryBean {

	private static final long serialVersionUID = 4639273161030106973L;

	@Override
	protected ThreadPoolExecutor createExecutor(int corePoolSize, int maxPoolSize, int keepAliveSeconds,
			BlockingQueue<Runnable> queue, ThreadFactory threadFactory, RejectedExecutionHandler rejectedExecutionHandler) {

		// The base class passes keep-alive as whole seconds, so TimeUnit.SECONDS must match it. A
		// different unit would rescale how long idle threads above the core size survive.
		return new ContextThreadPoolExecutor(corePoolSize, maxPoolSize, keepAliveSeconds, TimeUnit.SECONDS,
				queue, threadFactory, rejectedExecutionHandler);
	}
}
