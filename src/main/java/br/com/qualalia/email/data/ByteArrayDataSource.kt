/*
 * Wraps an in-memory byte array as a read-only Jakarta Activation data source. Each getInputStream
 * call returns a new stream that starts at the first byte, and asking for an output stream throws.
 */
package br.com.qualalia.email.data

import jakarta.activation.DataSource
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.io.OutputStream

class ByteArrayDataSource(private val bytes: ByteArray, private val type: String) : DataSource {
    override fun getInputStream(): InputStream = ByteArrayInputStream(bytes)
    override fun getOutputStream(): OutputStream = throw UnsupportedOperationException()
    override fun getContentType(): String = type
    override fun getName(): String = "attachment"
}
