/*
 * Runs a consumer of UpgradeFinalizeContext on a pool thread after installing the RequestContext
 * captured from the submitting thread.
 */
package kd.bos.service.upgrade.process;

import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class UpgradeFinalizeRunnable implements Runnable {

	private static final Log log = LogFactory.getLog(UpgradeFinalizeRunnable.class);

	private final Consumer<UpgradeFinalizeContext> consumer;
	private final UpgradeFinalizeContext context;
	private final RequestContext requestContext;

	public UpgradeFinalizeRunnable(Consumer<UpgradeFinalizeContext> consumer, UpgradeFinalizeContext context, RequestContext requestContext) {
		this.consumer = consumer;
		this.context = context;
		this.requestContext = requestContext;
	}

	@Override
	public void run() {
		try {
			// Copies the context before the consumer runs, so the work sees the caller's request
			// context. Any Throwable is only logged, so a caller waiting on the Future sees normal
			// completion.
			RequestContext.copyAndSet(requestContext);
			consumer.accept(context);
		} catch (Throwable e) {
			log.error("UpgradeFinalizeRunnable run error", e);
		}
	}
}
