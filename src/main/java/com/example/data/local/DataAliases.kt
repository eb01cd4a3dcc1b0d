/*
 * Other names some callers use for types that stand under one name elsewhere: a user's in-app
 * notification is a row of app_notifications, and the role enum lives in data.model.
 */
package com.example.data.local

typealias UserNotificationEntity = AppNotificationEntity
typealias UserRole = com.example.data.model.UserRole
