/*
 * Adapts an enrollment handler to the authorization callbacks, so an enrollment can run an
 * authorization. All eight failure callbacks become enrollmentError; authorizationSuccess is left
 * to subclasses.
 */
package com.mirovel.mobile.sdk.android.library.handlers;

/**
 * Runs an authorization on behalf of an enrollment: subclasses say what follows a success, and
 * every failure reaches the enrollment handler as enrollmentError.
 */
public abstract class EnrollmentAuthorizationHandler implements MirovelAuthorizationHandler {

    /**
     * Receives enrollmentError from every failure path of the authorization.
     */
    private final MirovelMobileAuthEnrollmentHandler enrollmentHandler;

    public EnrollmentAuthorizationHandler(MirovelMobileAuthEnrollmentHandler enrollmentHandler) {
        this.enrollmentHandler = enrollmentHandler;
    }

    @Override
    public void authorizationError() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorClientRegistrationFailed() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationClientConfigFailed() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorTooManyPinFailures() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidState() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidScope() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationErrorInvalidRequest() {
        enrollmentHandler.enrollmentError();
    }

    @Override
    public void authorizationException(Exception exception) {
        // The exception is not passed on; only enrollmentError is reported.
        enrollmentHandler.enrollmentError();
    }
}
