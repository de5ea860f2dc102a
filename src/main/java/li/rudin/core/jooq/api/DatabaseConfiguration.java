/*
 * Supplies the JDBC URL; beans implementing it choose which database is used.
 */
package li.rudin.core.jooq.api;

public interface DatabaseConfiguration {
	String getDatabaseUrl();
}
