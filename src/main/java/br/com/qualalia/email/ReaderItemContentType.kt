/*
 * ReaderScreen uses this object, and its value for null, as the content type of every row.
 */
package br.com.qualalia.email

// Default content type for list items: always null.
internal object ReaderItemContentType : Function1<Any?, Any?> {
    /**
     * Ignores the item, so every item, null included, gets the same null.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
