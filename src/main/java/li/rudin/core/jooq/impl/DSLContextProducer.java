/*
 * Wraps the shared injected jOOQ configuration in a new DSLContext on each produce call, so
 * queries use the pooled connections.
 */
package li.rudin.core.jooq.impl;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.inject.Inject;

import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.impl.DSL;

/**
 * creates ctx out of configuration
 *
 */
@ApplicationScoped
public class DSLContextProducer {
	
	@Inject
	Configuration config;
	
	@Produces
	public DSLContext produceContext() {
		return DSL.using(config);
	}

}
