/*
 * Tests the CDI producers for jOOQ by starting Weld with this class as the DatabaseConfiguration
 * bean. Every test starts its own container. The static url field, read through getDatabaseUrl,
 * chooses the database and defaults to a shared in-memory H2 instance. The tests check that
 * contexts are distinct but share one Configuration, that a produced Connection closes when
 * destroyed, that the c3p0 pool ends with its container, and that an unopenable database fails on
 * acquire.
 */
package li.rudin.core.jooq.impl;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;
import static org.junit.Assert.*;

import java.sql.Connection;

import javax.enterprise.inject.Instance;

import li.rudin.core.jooq.api.DatabaseConfiguration;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jooq.Configuration;
import org.jooq.DSLContext;
import org.jooq.SQLDialect;
import org.junit.Test;

import com.mchange.v2.c3p0.C3P0Registry;

public class ProducersTest implements DatabaseConfiguration {
	/**
	 * DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, so tables
	 * persist across connections in the JVM.
	 */
	static final String MEMORY = "jdbc:h2:mem:test;DB_CLOSE_DELAY=-1";
	/**
	 * Static and mutable so a test can point a new container at another database; it must be reset
	 * to MEMORY afterwards.
	 */
	static String url = MEMORY;

	public String getDatabaseUrl() {
		return url;
	}

	static WeldContainer start() {
		return new Weld().addBeanClass(ProducersTest.class).initialize();
	}

	@Test
	public void contextsShareConfigurationAndDatabase() {
		try (WeldContainer container = start()) {
			DSLContext a = container.select(DSLContext.class).get(), b = container.select(DSLContext.class).get();
			Configuration configuration = container.select(Configuration.class).get();
			// Each DSLContext lookup yields a new object, yet both wrap the same Configuration
			// bean.
			assertNotSame(a, b);
			assertSame(configuration, a.configuration());
			assertSame(configuration, b.configuration());
			assertEquals(SQLDialect.H2, configuration.dialect());
			a.execute("create table written (v int)");
			a.insertInto(table("written"), field("v")).values(1).execute();
			// A row written through a is counted through b, so both reach the same database.
			assertEquals(1, b.fetchCount(table("written")));
		}
	}

	@Test
	public void connectionIsClosedWhenDestroyed() throws Exception {
		try (WeldContainer container = start()) {
			Instance<Connection> instance = container.select(Connection.class);
			Connection connection = instance.get();
			connection.createStatement().execute("create table direct (v int)");
			// The table made over the raw connection is visible through a DSLContext, and its
			// count of 0 shows it is empty.
			assertEquals(0, container.select(DSLContext.class).get().fetchCount(table("direct")));
			// Destroying the instance triggers disposal, and the next assertion requires that
			// disposal closes the connection.
			instance.destroy(connection);
			assertTrue(connection.isClosed());
		}
	}

	@Test
	public void poolLivesWithContainer() {
		WeldContainer container = start();
		// Looking up Configuration forces the pooled data source to exist before counting.
		container.select(Configuration.class).get();
		assertEquals(1, C3P0Registry.getPooledDataSources().size());
		container.shutdown();
		// Shutting down the container must remove the pool from c3p0's registry.
		assertEquals(0, C3P0Registry.getPooledDataSources().size());
	}

	@Test
	public void unopenableDatabaseFailsAcquire() {
		// IFEXISTS=TRUE stops H2 from creating the missing file database, so acquiring a
		// connection fails.
		url = "jdbc:h2:./target/missing;IFEXISTS=TRUE";
		try (WeldContainer container = start()) {
			DSLContext ctx = container.select(DSLContext.class).get();
			// The failure surfaces on the first query, not on lookup, as an
			// IllegalArgumentException with message acquire.
			assertEquals("acquire", assertThrows(IllegalArgumentException.class, () -> ctx.fetchCount(table("t"))).getMessage());
		} finally {
			// Restored in finally so later tests use the in-memory database even if this one
			// fails.
			url = MEMORY;
		}
	}
}
