package br.com.qualalia.email.data

/**
 * A mailbox folder: id is the folder's full name on the server, label the name shown.
 */
data class RealMailFolder(val id: String, val label: String)
