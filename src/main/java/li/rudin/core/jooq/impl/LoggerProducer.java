/*
 * Produces an SLF4J logger for each CDI injection point, named after the class that declares the
 * injected member.
 */
package li.rudin.core.jooq.impl;

import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ApplicationScoped
public class LoggerProducer {

	@Produces
	public Logger produceLogger(final InjectionPoint injectionPoint) {
		// Using the declaring class gives each injecting class its own logger category.
		return LoggerFactory.getLogger(injectionPoint.getMember().getDeclaringClass());
	}

}
