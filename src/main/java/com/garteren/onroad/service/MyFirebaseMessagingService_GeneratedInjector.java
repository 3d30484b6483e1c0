/*
 * Declares a single method that injects dependencies into a given MyFirebaseMessagingService.
 */
package com.garteren.onroad.service;

public interface MyFirebaseMessagingService_GeneratedInjector {
  void injectMyFirebaseMessagingService(MyFirebaseMessagingService myFirebaseMessagingService);
}
