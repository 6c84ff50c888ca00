/*
 * Callback pair through which GcmHelper reports a token or a failure.
 */
package net.renroria.notification;

public interface GcmRegistrationListener {
  void onSuccess(String registrationId);

  void onFailed(Throwable throwable);
}
