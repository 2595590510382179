/*
 * Describes the database as a sqldelight Transacter with one query holder per table. Each holder
 * below is a TransacterImpl on the given SqlDriver and adds nothing of its own, so the holders
 * differ only in the table they are named for.
 */
package landscapedb

import app.cash.sqldelight.Transacter
import app.cash.sqldelight.TransacterImpl
import app.cash.sqldelight.db.SqlDriver

/**
 * Through Transacter, callers can run work that spans several holders inside one transaction.
 */
public interface LandscapeDatabase : Transacter {
  public val showcaseQueries: ShowcaseQueries

  public val landscapeQueries: LandscapeQueries

  public val appdataFilesQueries: AppdataFilesQueries

  public val jsonMapQueries: JsonMapQueries

  public val locationQueries: LocationQueries

  public val landscapeGroupQueries: LandscapeGroupQueries
}

/** Queries on landscape_showcase. */
public class ShowcaseQueries(driver: SqlDriver) : TransacterImpl(driver)

/** Queries on landscape. */
public class LandscapeQueries(driver: SqlDriver) : TransacterImpl(driver)

/** Queries on appdata_files. */
public class AppdataFilesQueries(driver: SqlDriver) : TransacterImpl(driver)

/** Queries on json_map. */
public class JsonMapQueries(driver: SqlDriver) : TransacterImpl(driver)

/** Queries on location. */
public class LocationQueries(driver: SqlDriver) : TransacterImpl(driver)

/** Queries on landscape_group. */
public class LandscapeGroupQueries(driver: SqlDriver) : TransacterImpl(driver)
