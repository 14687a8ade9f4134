package com.fenmero.app.notification;

/**
 * API 23 to 25: the notification is built as on API 21.
 */
class AppNotification23 extends AppNotification21 {
}
