/*
 * Firebase messaging service subclass that overrides nothing, so all behavior is inherited.
 */
package com.pririnia.yaponamama.services;

import com.google.firebase.messaging.FirebaseMessagingService;

public class NotificationMessagingService extends FirebaseMessagingService {
}
