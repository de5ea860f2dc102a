/*
 * Builds one application-wide jOOQ configuration for the H2 dialect, backed by a c3p0 connection
 * pool, and serves pooled JDBC connections both to jOOQ and to CDI injection points. The init step
 * must run before anything else, because it creates the pool that every connection method reads.
 * It also makes this object the configuration's connection provider, so jOOQ's acquire and release
 * go through the same produce and dispose methods that CDI uses.
 */
package li.rudin.core.jooq.impl;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.Connection;
import java.sql.SQLException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.enterprise.context.ApplicationScoped;
import javax.enterprise.inject.Disposes;
import javax.enterprise.inject.Produces;
import javax.enterprise.inject.spi.InjectionPoint;
import javax.inject.Inject;

import li.rudin.core.jooq.api.DatabaseConfiguration;

import org.jooq.Configuration;
import org.jooq.ConnectionProvider;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.jooq.exception.DataAccessException;
import org.jooq.impl.DSL;
import org.slf4j.Logger;

@ApplicationScoped
public class ConfigurationProducer implements ConnectionProvider {
	@Inject
	Logger logger;

	@Inject
	DatabaseConfiguration dbConfig;

	
	private DSLContext ctx;
	
	private Configuration configuration;
	
	private ComboPooledDataSource dataSource;
	
	@PostConstruct
    void init() {

		ctx = DSL.using(SQLDialect.H2);
		
		configuration = ctx.configuration();
		
		// Registering this bean as the provider makes jOOQ call acquire and release here for each
		// statement it runs.
		configuration.set(this);

		try {
			
			// create pooled data source
			dataSource = new ComboPooledDataSource();
			dataSource.setDriverClass("org.h2.Driver");
			dataSource.setUser("sa");
			dataSource.setPassword("");
			// Only the URL comes from injected settings; the driver and credentials are fixed.
			dataSource.setJdbcUrl(dbConfig.getDatabaseUrl());
			// The pool keeps at least 5 connections and grows 5 at a time, up to 50.
			dataSource.setMinPoolSize(5);
			dataSource.setAcquireIncrement(5);
			dataSource.setMaxPoolSize(50);
			
		} catch (Exception e) {
			logger.error("init", e);
			// Rethrowing makes a bad setup fail when the bean is created rather than on first
			// query.
			throw new IllegalArgumentException("init", e);
		}
	}

	
	@PreDestroy
	void destroy() {
		dataSource.close();
	}
	
	@Produces
	public Configuration produceConfiguration(final InjectionPoint injectionPoint) {
		return configuration;
	}

	@Override
	public Connection acquire() throws DataAccessException {
		return produceConnection();
	}

	@Override
	public void release(Connection connection) throws DataAccessException {
		disposeConnection(connection);
	}

	@Produces
	public Connection produceConnection() {
		try {
			// get pooled connection
			return dataSource.getConnection();
		} catch (SQLException e) {
			throw new IllegalArgumentException("acquire", e);
		}
	}

	/**
	 * Closing a pooled c3p0 connection returns it to the pool; close errors are logged and not
	 * rethrown.
	 */
	public void disposeConnection(@Disposes final Connection connection) {
		try {
			connection.close();

			logger.debug("closed connection: {}", connection.hashCode());
		} catch (SQLException e) {
			logger.error("release", e);
		}
	}
}
