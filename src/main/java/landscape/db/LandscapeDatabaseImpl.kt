/*
 * Defines the landscape SQLite database: a class that holds one query object per table group, and
 * a schema object that either builds every table for a new database or upgrades an older one. All
 * query objects and the transacter are built on the same driver. create() builds the version-14
 * shape in one pass. migrate() walks from the stored version toward the target and stops after
 * each version that has a callback, so each callback sees the schema as of that point.
 * migrateInternal() holds one guarded block per version and runs only the blocks in the range it
 * is given.
 */
package landscape.db

import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.AfterVersion
import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.db.SqlDriver
import app.cash.sqldelight.db.SqlSchema
import landscapedb.AppdataFilesQueries
import landscapedb.JsonMapQueries
import landscapedb.LandscapeDatabase
import landscapedb.LandscapeGroupQueries
import landscapedb.LandscapeQueries
import landscapedb.LocationQueries
import landscapedb.ShowcaseQueries

/**
 * Every query object below and the transacter are built on the driver passed in, so they all work
 * against one connection source.
 */
internal class LandscapeDatabaseImpl(
  driver: SqlDriver,
) : TransacterImpl(driver), LandscapeDatabase {
  override val showcaseQueries: ShowcaseQueries = ShowcaseQueries(driver)

  override val landscapeQueries: LandscapeQueries = LandscapeQueries(driver)

  override val appdataFilesQueries: AppdataFilesQueries = AppdataFilesQueries(driver)

  override val jsonMapQueries: JsonMapQueries = JsonMapQueries(driver)

  override val locationQueries: LocationQueries = LocationQueries(driver)

  override val landscapeGroupQueries: LandscapeGroupQueries = LandscapeGroupQueries(driver)

  public object LandscapeSchema : SqlSchema<QueryResult.Value<Unit>> {
    // Matches the highest step in migrateInternal, so a newly created database and one upgraded
    // all the way are both recorded as version 14.
    public override val version: Long
      get() = 14

    // Expects an empty database: these CREATE TABLE statements have no IF NOT EXISTS and fail if a
    // table is already there. Tables come first and indexes after, since each index needs its
    // table.
    public override fun create(driver: SqlDriver): QueryResult.Value<Unit> {
      // Each call passes a null identifier and zero parameters because these statements take no
      // bind arguments; trimMargin strips everything up to each leading '|' so the driver gets
      // unindented SQL.
      driver.execute(null, """
          |CREATE TABLE appdata_files (
          |    file_path TEXT NOT NULL,
          |    expiration_gmt TEXT NOT NULL,
          |    PRIMARY KEY(file_path)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE json_map (
          |    id TEXT NOT NULL,
          |    json TEXT NOT NULL,
          |    PRIMARY KEY(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE landscape (
          |    landscape_id TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    is_new INTEGER NOT NULL,
          |    is_notified INTEGER NOT NULL,
          |    like_status INTEGER NOT NULL,
          |    is_reload_pending INTEGER NOT NULL,
          |    timestamp INTEGER,
          |    portrait_info TEXT,
          |    landscape_info TEXT,
          |    files_expiration_gmt INTEGER NOT NULL,
          |    trial_days_counter INTEGER NOT NULL,
          |    is_trial_day_notification_pending INTEGER NOT NULL,
          |    trial_timestamp INTEGER NOT NULL,
          |    server_json TEXT,
          |    views_json TEXT,
          |    custom_json TEXT,
          |    is_rewarded_trial INTEGER NOT NULL,
          |    open_counter INTEGER NOT NULL,
          |    server_version_check_timestamp INTEGER NOT NULL
          |)
          """.trimMargin(), 0)
      // AUTOINCREMENT never reuses an id, even after rows are deleted, so ordering by id gives
      // insertion order.
      driver.execute(null, """
          |CREATE TABLE landscape_group (
          |-- Required to keep the order of the groups
          |    id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
          |    group_id INTEGER NOT NULL,
          |-- Deprecated
          |    showcase_id INTEGER NOT NULL,
          |-- Deprecated, look for group server_json in LandscpaeShowcase.server_json
          |    server_json TEXT NOT NULL,
          |    local_json TEXT NOT NULL,
          |
          |-- Deprecated
          |    FOREIGN KEY(showcase_id) REFERENCES landscape_showcase(id) ON UPDATE NO ACTION ON DELETE CASCADE
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE landscape_showcase (
          |    id INTEGER NOT NULL,
          |    timestamp TEXT NOT NULL,
          |    group_count INTEGER NOT NULL,
          |    is_first_load INTEGER NOT NULL,
          |    version_check_timestamp INTEGER NOT NULL,
          |    server_json TEXT, PRIMARY KEY(id)
          |)
          """.trimMargin(), 0)
      driver.execute(null, """
          |CREATE TABLE location (
          |    locationId TEXT NOT NULL UNIQUE PRIMARY KEY,
          |    json TEXT NOT NULL
          |)
          """.trimMargin(), 0)
      driver.execute(null,
          "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files(file_path)", 0)
      driver.execute(null, "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)", 0)
      // Not unique, so several groups may share one showcase_id, whereas idx_group_id below allows
      // each group_id only once.
      driver.execute(null,
          "CREATE INDEX idx_showcase_id ON landscape_group(showcase_id)", 0)
      driver.execute(null,
          "CREATE UNIQUE INDEX idx_group_id ON landscape_group(group_id)", 0)
      driver.execute(null,
          "CREATE UNIQUE INDEX index_location_locationId ON location(locationId)", 0)
      return QueryResult.Unit
    }

    // Runs every step N with oldVersion < N <= newVersion, in ascending N. For example, (5, 9)
    // runs steps 6, 7, 8 and 9, and (9, 9) runs none.
    private fun migrateInternal(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
    ): QueryResult.Value<Unit> {
      // With foreign keys enabled on the connection, ON DELETE CASCADE removes a showcase's groups
      // when the showcase row is deleted.
      if (oldVersion < 2 && newVersion >= 2) {
        driver.execute(null, """
            |CREATE TABLE landscape_showcase (
            |  id INTEGER NOT NULL,
            |  timestamp TEXT NOT NULL,
            |  group_count INTEGER NOT NULL,
            |  is_first_load INTEGER NOT NULL,
            |  version_check_timestamp INTEGER NOT NULL,
            |  PRIMARY KEY(`id`)
            |)
            """.trimMargin(), 0)
        driver.execute(null, """
            |CREATE TABLE landscape_group (
            |  id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,
            |  group_id INTEGER NOT NULL,
            |  showcase_id INTEGER NOT NULL,
            |  server_json TEXT NOT NULL,
            |  local_json TEXT NOT NULL,
            |  FOREIGN KEY (showcase_id) REFERENCES landscape_showcase (id) ON DELETE CASCADE
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE INDEX idx_showcase_id ON landscape_group (showcase_id)", 0)
        driver.execute(null,
            "CREATE UNIQUE INDEX idx_group_id ON landscape_group (group_id)", 0)
      }
      // IF NOT EXISTS makes this step leave an existing landscape table untouched rather than
      // fail.
      if (oldVersion < 3 && newVersion >= 3) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS landscape (
            |  landscape_id TEXT NOT NULL,
            |  is_new INTEGER NOT NULL,
            |  is_notified INTEGER NOT NULL,
            |  is_reload_pending INTEGER NOT NULL,
            |  timestamp INTEGER NOT NULL,
            |  portrait_info TEXT,
            |  landscape_info TEXT,
            |  files_expiration_gmt INTEGER NOT NULL,
            |  PRIMARY KEY(landscape_id)
            |)
            """.trimMargin(), 0)
      }
      if (oldVersion < 4 && newVersion >= 4) {
        driver.execute(null, """
            |CREATE TABLE IF NOT EXISTS appdata_files (
            |  file_path TEXT NOT NULL,
            |  expiration_gmt TEXT NOT NULL,
            |  PRIMARY KEY(file_path)
            |)
            """.trimMargin(), 0)
        driver.execute(null,
            "CREATE UNIQUE INDEX index_appdata_files_file_path ON appdata_files (file_path)",
            0)
      }
      // The column is nullable and has no default, so showcase rows that already exist get NULL.
      if (oldVersion < 5 && newVersion >= 5) {
        driver.execute(null, "ALTER TABLE landscape_showcase ADD COLUMN server_json TEXT", 0)
      }
      // SQLite rejects ADD COLUMN with NOT NULL unless a non-null default is given, so each such
      // column carries one, and existing rows take it. For example, every landscape row present
      // before version 6 starts with trial_days_counter 3 and with no notification pending.
      if (oldVersion < 6 && newVersion >= 6) {
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN trial_days_counter INTEGER NOT NULL DEFAULT 3", 0)
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN is_trial_day_notification_pending INTEGER NOT NULL DEFAULT 0",
            0)
      }
      if (oldVersion < 7 && newVersion >= 7) {
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN trial_timestamp INTEGER NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion < 8 && newVersion >= 8) {
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN like_status INTEGER NOT NULL DEFAULT 0", 0)
        driver.execute(null, "ALTER TABLE landscape ADD COLUMN server_json TEXT", 0)
      }
      if (oldVersion < 9 && newVersion >= 9) {
        driver.execute(null, "ALTER TABLE landscape ADD COLUMN views_json TEXT", 0)
      }
      // This CREATE has no IF NOT EXISTS, unlike steps 3 and 4, so the step requires json_map to
      // be absent.
      if (oldVersion < 10 && newVersion >= 10) {
        driver.execute(null, """
            |CREATE TABLE json_map (
            |    id TEXT NOT NULL,
            |    json TEXT NOT NULL,
            |    PRIMARY KEY(id)
            |)
            """.trimMargin(), 0)
        driver.execute(null, "CREATE UNIQUE INDEX index_json_map_id ON json_map(id)", 0)
      }
      if (oldVersion < 11 && newVersion >= 11) {
        driver.execute(null, "ALTER TABLE landscape ADD COLUMN custom_json TEXT", 0)
      }
      if (oldVersion < 12 && newVersion >= 12) {
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN is_rewarded_trial INTEGER NOT NULL DEFAULT 0", 0)
      }
      if (oldVersion < 13 && newVersion >= 13) {
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN open_counter INTEGER NOT NULL DEFAULT 0", 0)
      }
      // This is the last step. Raising version above 14 needs a matching block here, or an
      // upgraded database would lack columns that create() gives a new one.
      if (oldVersion < 14 && newVersion >= 14) {
        driver.execute(null,
            "ALTER TABLE landscape ADD COLUMN server_version_check_timestamp INTEGER NOT NULL DEFAULT 0",
            0)
      }
      return QueryResult.Unit
    }

    // Callbacks whose afterVersion lies outside [oldVersion, newVersion) are dropped, and the rest
    // run in ascending order. For example, with old 5, new 14 and one callback at 8, steps 6 to 9
    // run, then the callback, and then steps 10 to 14.
    public override fun migrate(
      driver: SqlDriver,
      oldVersion: Long,
      newVersion: Long,
      vararg callbacks: AfterVersion,
    ): QueryResult.Value<Unit> {
      // Holds the version the schema has reached so far; each segment starts where the previous
      // one ended, so no step runs twice.
      var lastVersion = oldVersion

      // Each callback runs once the schema has reached its version.
      callbacks.filter { it.afterVersion in oldVersion until newVersion }
        .sortedBy { it.afterVersion }
        .forEach { callback ->
          migrateInternal(driver, oldVersion = lastVersion, newVersion = callback.afterVersion + 1)
          // By now every step up to afterVersion + 1 has run, so a callback at 8 already sees the
          // column added in step 9.
          callback.block(driver)
          // If two callbacks share afterVersion 8, the second one's migrateInternal call gets (9,
          // 9) and runs no steps, so only its block executes.
          lastVersion = callback.afterVersion + 1
        }

      // This is skipped when the last callback had afterVersion newVersion - 1, because its
      // segment already reached newVersion. With no callbacks it does the whole upgrade.
      if (lastVersion < newVersion) {
        migrateInternal(driver, lastVersion, newVersion)
      }
      return QueryResult.Unit
    }
  }
}
