package stubs
/** placeholder */
object Placeholder
