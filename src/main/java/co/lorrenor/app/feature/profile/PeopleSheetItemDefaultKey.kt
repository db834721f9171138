package co.lorrenor.app.feature.profile

/**
 * Null for every item, so the lazy list keys rows by position.
 */
object PeopleSheetItemDefaultKey : Function1<Any?, Any?> {
  override operator fun invoke(item: Any?): Any? = null
}
