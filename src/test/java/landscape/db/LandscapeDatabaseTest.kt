package landscape.db

import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import source.DatabaseSource

class LandscapeDatabaseTest {
    private fun columns(driver: SqlDriver, table: String): List<String> =
        driver.executeQuery(null, "SELECT name FROM pragma_table_info(?)", { cursor ->
            val names = mutableListOf<String>()
            // Names arrive in column order, which the test relies on when it calls last().
            while (cursor.next().value) names += cursor.getString(0)!!
            QueryResult.Value(names)
        }, 1) { bindString(0, table) }.value

    private fun tables(driver: SqlDriver): Set<String> =
        driver.executeQuery(null, "SELECT name FROM sqlite_master WHERE type = 'table'", { cursor ->
            val names = mutableSetOf<String>()
            while (cursor.next().value) names += cursor.getString(0)!!
            QueryResult.Value(names)
        }, 0).value

    @Test
    fun freshDatabaseGetsTheVersion14Tables() {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        val schema = DatabaseSource.getSchema()
        assertEquals(14L, schema.version)
        schema.create(driver)
        assertTrue(tables(driver).containsAll(
            listOf("appdata_files", "json_map", "landscape", "landscape_group", "landscape_showcase", "location")))
        // The landscape table must end with this column.
        assertEquals("server_version_check_timestamp", columns(driver, "landscape").last())
        val database = DatabaseSource.newDatabase(driver)
        database.transaction {
            // Inside a transaction, json_map must accept a row with an id and a json value.
            driver.execute(null, "INSERT INTO json_map(id, json) VALUES (?, ?)", 2) {
                bindString(0, "k")
                bindString(1, "{}")
            }
        }
    }

    @Test
    fun oldDatabaseIsMigratedStepByStepWithCallbacksInOrder() {
        val driver = JdbcSqliteDriver(JdbcSqliteDriver.IN_MEMORY)
        val seen = mutableListOf<String>()
        // The callbacks are passed out of order, 9 before 4, yet run in version order. The one for
        // 20 lies past the target and never runs.
        DatabaseSource.getSchema().migrate(driver, 1, 14,
            AfterVersion(9) { seen += "9:" + tables(it).contains("json_map") + "," + columns(it, "landscape").contains("custom_json") },
            AfterVersion(4) { seen += "4:" + columns(it, "landscape_showcase").contains("server_json") + "," + columns(it, "landscape").contains("trial_days_counter") },
            AfterVersion(20) { seen += "20" })
        // At the 4 callback the showcase has server_json but landscape lacks trial_days_counter.
        // At the 9 callback json_map exists but custom_json is not there yet.
        assertEquals(listOf("4:true,false", "9:true,false"), seen)
        val landscape = columns(driver, "landscape")
        // After the full migration, the later columns and tables are all present.
        assertTrue(landscape.containsAll(listOf("trial_days_counter", "custom_json", "open_counter", "server_version_check_timestamp")))
        assertTrue(tables(driver).containsAll(listOf("json_map", "landscape_group", "landscape_showcase")))
    }
}
