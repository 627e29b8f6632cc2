/*
 * Lists the six screens the app can show, one value per screen.
 */
package br.com.qualalia.email

enum class Screen {
    List,
    Reader,
    Compose,
    AddAccount,
    Settings,
    Accounts
}
