/*
 * Starts a Weld container backed by an H2 file database under target. It creates a person table,
 * inserts each command-line argument as a name and prints all rows.
 */
package li.rudin.core.jooq.example;

import static org.jooq.impl.DSL.field;
import static org.jooq.impl.DSL.table;

import li.rudin.core.jooq.api.DatabaseConfiguration;

import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.jooq.DSLContext;

public class Example implements DatabaseConfiguration {

	public String getDatabaseUrl() {
		return "jdbc:h2:./target/example";
	}

	public static void main(String[] args) {
		// Registering Example as a bean supplies the database URL, and try-with-resources shuts
		// the container down.
		try (WeldContainer container = new Weld().addBeanClass(Example.class).initialize()) {
			DSLContext ctx = container.select(DSLContext.class).get();
			// The if-not-exists guard lets repeated runs reuse the file database, so rows
			// accumulate across runs.
			ctx.execute("create table if not exists person (name varchar(100))");
			for (String name : args)
				ctx.insertInto(table("person"), field("name")).values(name).execute();
			System.out.println(ctx.selectFrom(table("person")).fetch());
		}
	}
}
