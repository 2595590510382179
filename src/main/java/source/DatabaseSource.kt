package source

/** The receiver of the landscape database's schema and factory functions. */
object DatabaseSource
