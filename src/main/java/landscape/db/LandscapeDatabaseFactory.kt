/*
 * Provides, as extensions on DatabaseSource, the landscape schema and a new database over a given
 * driver; neither function uses its receiver.
 */
package landscape.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import landscapedb.LandscapeDatabase
import source.DatabaseSource

public fun DatabaseSource.getSchema(): SqlSchema<QueryResult.Value<Unit>> =
    LandscapeDatabaseImpl.LandscapeSchema

public fun DatabaseSource.newDatabase(driver: SqlDriver): LandscapeDatabase =
    LandscapeDatabaseImpl(driver)
