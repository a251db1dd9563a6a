/*
 * Pairs an email with a password as one login request.
 */
package ru.dralelor.vkt4.data_classes

data class LoginRequest(
    val email: String,
    val password: String
)
