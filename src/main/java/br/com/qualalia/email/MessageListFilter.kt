/*
 * Three ways to narrow the message list: all, unread, or with attachments.
 */
package br.com.qualalia.email

enum class MessageListFilter {
    All,
    Unread,
    Attachments,
}
