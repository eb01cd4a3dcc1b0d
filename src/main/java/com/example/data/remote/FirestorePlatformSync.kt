/*
 * Declares one email address constant, private to this file.
 */
package com.example.data.remote

private const val DIRECTOR_EMAIL_CONST = "director@mail.example"
